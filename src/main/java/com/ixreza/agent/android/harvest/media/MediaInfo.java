/*
 * Routes live-stream player, publisher and room callbacks into the monitoring layer through static
 * methods. Quality and lag callbacks first check AgentConfig's agent and media-monitor flags,
 * while most other callbacks forward without any check. Two static fields hold shared state: the
 * last play fps reported and the last non-null surface view. Live bitrate and fps are read by
 * reflection from a proxy class found by name, and any failure there yields 0.
 */
package com.ixreza.agent.android.harvest.media;

import android.os.Message;

import com.pingan.media.MediaPlayer;
import com.pingan.palivesdk.framework.sdk.model.PlayOption;
import com.pingan.vod.player.YUVGLSurfaceView;
import com.ixreza.agent.android.util.AgentFlags;
import com.ixreza.core.AgentConfig;
import com.ixreza.livestream.LiveStreamFacade;
import com.ixreza.livestream.MediaStreamMonitor;
import com.ixreza.livestream.JsonStreamMonitor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Static entry points for player, push and room callbacks. Each forwards to LiveStreamFacade,
 * MediaStreamMonitor or JsonStreamMonitor.
 */
public class MediaInfo
{
  /**
   * Last value passed to playFps(int); getPlayFps returns it, and it is 0 until first set.
   */
  private static int playFps;
  private static YUVGLSurfaceView sVideoGLSurfaceView;

  /**
   * Always returns true after recording what and extra.
   */
  public static boolean OnError(MediaPlayer player, int what, int extra)
  {
    LiveStreamFacade.recordErrorFrame(what, extra);
    return true;
  }

  public static void OnFirstFrameUpdate(String url, int w, int h)
  {
    LiveStreamFacade.markStreamBegin(url, w, h);
  }

  public static void OnNetStatusUpdate(int status, int r, int rtt, int jb)
  {
    LiveStreamFacade.setLatency(status, r, rtt, jb);
  }

  /**
   * Forwards only while both the agent and media monitoring are enabled; the lowercase
   * onPlayQualityUpdate overload makes the same check but calls reportDetails instead.
   */
  public static void OnPlayQualityUpdate(int quality, String s, int dt, int t)
  {
    if ((AgentConfig.getInstance().isAgentEnabled()) && (AgentConfig.getInstance().isMediaMonitorEnabled()))
    {
      LiveStreamFacade.recordPlayStats(quality, s, dt, t);
    }
  }

  public static void OnPublishQualityUpdate(int quality, String s, int dt, int t, int v)
  {
    if ((AgentConfig.getInstance().isAgentEnabled()) && (AgentConfig.getInstance().isMediaMonitorEnabled()) && (AgentFlags.publishMonitorEnabled))
    {
      MediaStreamMonitor.getInstance();
    }
  }

  public static void StopPlay(String url)
  {
    LiveStreamFacade.stopLive(url);
  }

  /**
   * Always returns 1; only the url is passed on.
   */
  public static int StartPlay(String url, PlayOption o)
  {
    LiveStreamFacade.playStream(url);
    return 1;
  }

  public static void dispatchMediaError(int i, int extra)
  {
    LiveStreamFacade.recordPlayFrame(i, extra);
  }

  /**
   * Returns the proxy's getSendBytes value unchanged.
   */
  public static int getLiveBitrate()
  {
    try {
      // The proxy class is looked up by name, so when it is absent the lookup throws, the catch
      // runs and 0 is returned.
      Class clazz = Class.forName("com.pa.rtmp_sdk.common.livestream.liveplay.LivePlayProxy");
      Constructor c = clazz.getDeclaredConstructor(new Class[0]);
      c.setAccessible(true);
      Method m = clazz.getDeclaredMethod("getInstance", new Class[0]);
      m.setAccessible(true);
      // The object returned by getInstance, not the freshly constructed proxy, is the one queried
      // below.
      Object i = m.invoke(c.newInstance(new Object[0]), new Object[0]);
      Method m2 = clazz.getDeclaredMethod("getSendBytes", new Class[0]);
      m2.setAccessible(true);
      // The result is cast to Integer and unboxed; a null or non-Integer return throws, is caught
      // and yields 0.
      int res = ((Integer)m2.invoke(i, new Object[0])).intValue();
      return res;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  public static int getLiveFps()
  {
    try {
      // Follows the same reflective steps as getLiveBitrate but calls getFps, returning 0 on every
      // failure.
      Class clazz = Class.forName("com.pa.rtmp_sdk.common.livestream.liveplay.LivePlayProxy");
      Constructor c = clazz.getDeclaredConstructor(new Class[0]);
      c.setAccessible(true);
      Method m = clazz.getDeclaredMethod("getInstance", new Class[0]);
      m.setAccessible(true);
      Object i = m.invoke(c.newInstance(new Object[0]), new Object[0]);
      Method m2 = clazz.getDeclaredMethod("getFps", new Class[0]);
      m2.setAccessible(true);
      int res = ((Integer)m2.invoke(i, new Object[0])).intValue();
      return res;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  public static int getPlayBitrate() {
    return 0;
  }

  public static int getPlayFps() {
    return playFps;
  }

  public static void onConnectSucc(String m)
  {
    LiveStreamFacade.startStream(m);
  }

  /**
   * Lag start and end marks are each checked against the flags separately, so if the flags change
   * between the two calls only one of the marks reaches JsonStreamMonitor.
   */
  public static void onEndLags(int duration)
  {
    if ((AgentConfig.getInstance().isAgentEnabled()) && (AgentConfig.getInstance().isMediaMonitorEnabled()))
    {
      JsonStreamMonitor.getInstance().markLagEnd(duration);
    }
  }

  public static void onEndpointsUpdateInfo(int videoPort, String[] endpoints)
  {
  }

  public static void onErrorAudience(int ret, String msg)
  {
    LiveStreamFacade.reportStatusCode(ret, msg);
  }

  public static void onErrorPush(int ret, String msg)
  {
    LiveStreamFacade.reportErrorCount(ret, msg);
  }

  public static void onNetDisconnect()
  {
    LiveStreamFacade.resetLatency();
  }

  /**
   * Uppercase OnNetStatusUpdate goes to setLatency while this one goes to reportLatency; the two
   * are separate entry points with matching int signatures.
   */
  public static void onNetStatusUpdate(int bitratePerSecond, int cpuLoad, int cpuSpeedup, int jitterBufferDelay)
  {
    LiveStreamFacade.reportLatency(bitratePerSecond, cpuLoad, cpuSpeedup, jitterBufferDelay);
  }

  public static void onPausePlayStream()
  {
    LiveStreamFacade.cancelPlayTicks();
  }

  public static void onPauseLiveStream()
  {
    MediaStreamMonitor.getInstance();
  }

  public static void onResumeLiveStream()
  {
    MediaStreamMonitor.getInstance();
  }

  public static void onPlayQualityUpdate(int fps, String errCnt, int playCalledCount, int playedCount)
  {
    if ((AgentConfig.getInstance().isAgentEnabled()) && (AgentConfig.getInstance().isMediaMonitorEnabled()))
    {
      LiveStreamFacade.reportDetails(fps, errCnt, playCalledCount, playedCount);
    }
  }

  public static void onPublishQualityUpdate(int fps, String resize, int appCpu, int sysCpu)
  {
    if ((AgentConfig.getInstance().isAgentEnabled()) && (AgentConfig.getInstance().isMediaMonitorEnabled()))
    {
      LiveStreamFacade.reportTimings(fps, resize, appCpu, sysCpu);
    }
  }

  public static void onResumePlayStream()
  {
    LiveStreamFacade.scheduleTick();
  }

  public static void onStartPlay()
  {
    LiveStreamFacade.startPlay();
  }

  public static void onStartLags()
  {
    if ((AgentConfig.getInstance().isAgentEnabled()) && (AgentConfig.getInstance().isMediaMonitorEnabled()))
    {
      JsonStreamMonitor.getInstance().markLagStart();
    }
  }

  public static void onStreamDisconnect(int code, String msg)
  {
    LiveStreamFacade.handleEvent(code, msg);
  }

  public static void onSuccessAudience()
  {
  }

  public static void onSuccessPush()
  {
  }

  public static void pausePublishing(boolean bPush)
  {
    LiveStreamFacade.setReportEnabled(bPush);
  }

  public static void playFps(int fps)
  {
    playFps = fps;
  }

  public static void setMediaPlayMessage(Message msg)
  {
    LiveStreamFacade.handleMessage(msg);
  }

  /**
   * A null view keeps the previously stored surface view; the stream is prepared either way.
   */
  public static void setPlayUrl(String videoId, YUVGLSurfaceView m)
  {
    LiveStreamFacade.prepareStream(videoId);

    if (m != null)
      sVideoGLSurfaceView = m;
  }

  public static void setPullInfo(JSONObject m)
  {
    LiveStreamFacade.reportDetail(m);
  }

  public static void setPushInfo(JSONObject m)
  {
    LiveStreamFacade.reportSummary(m);
  }

  public static void startAudiencePublishing()
  {
  }

  public static void startPlayingAudienceStream(int errorCode)
  {
    LiveStreamFacade.clearReporter(errorCode);
  }

  public static void startPlayingStream(int errorCode)
  {
    LiveStreamFacade.resetReporter(errorCode);
  }

  public static void startPublishing()
  {
  }

  public static void stopPlayingStream(int ret)
  {
    // stopPlayingStream, stopSurfacePlayingStream and stopVideoPlayingStream all report ret
    // through the same reportState call.
    LiveStreamFacade.reportState(ret);
  }

  public static void stopPublishing()
  {
    // Flushes JsonStreamMonitor's pending report when publishing stops.
    JsonStreamMonitor.getInstance().flushReport();
  }

  public static void stopSurfacePlayingStream(int ret)
  {
    LiveStreamFacade.reportState(ret);
  }

  public static void stopVideoPlayingStream(int ret)
  {
    LiveStreamFacade.reportState(ret);
  }

  public static void startPlay(String domain, String appName)
  {
    // This two-argument startPlay feeds JsonStreamMonitor, whereas the no-argument onStartPlay
    // goes through LiveStreamFacade.
    JsonStreamMonitor.getInstance().startStream(domain, appName);
  }

  public static void enterRoom(String localUid)
  {
    // Stores localUid on the JsonStreamMonitor singleton, which exitRoom and onRoomDisconnect also
    // report to.
    JsonStreamMonitor.getInstance().setLocalUid(localUid);
  }

  public static void exitRoom()
  {
    JsonStreamMonitor.getInstance().reportStreamExit();
  }

  public static void onRoomDisconnect(int ret, String msg)
  {
    // Only ret is forwarded; msg is dropped.
    JsonStreamMonitor.getInstance().reportStreamError(ret);
  }

  public static void exitRoomNotCallBack()
  {
  }
}
