/*
 * Hosts the React Native UI, showing a splash screen at creation and using a gesture-handler root
 * view. Each lifecycle callback is wrapped in monitoring-agent trace calls keyed by the class
 * name, and resume and pause are also passed to the AtyModule singleton.
 */
package com.obtarel.wzl;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obtarel.wzl.tools.AtyModule;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;
import com.ixreza.agent.android.harvest.ActivityInfo;
import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;
import com.ixreza.agent.android.instrumentation.Instrumented;

import org.devio.rn.splashscreen.SplashScreen;

@Instrumented
public class MainActivity extends ReactActivity {
  private static ReactApplicationContext reactContext;

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        // Replaces the default root view so gesture-handler components can receive touches.
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The start trace is recorded before the splash and super.onCreate, so the traced span covers
    // both.
    ActivityInfo.startTraceActivity(this.getClass().getName());
    SplashScreen.show(this);
    super.onCreate(savedInstanceState);
    // Called only for its side effect; the returned instance is discarded.
    AtyModule.getinstance();
    ActivityInfo.endTraceActivity(this.getClass().getName());
  }


  @Override
  protected void onResume() {
    ActivityInfo.resumeActivity(getClass().getName(),this.getClass().getName());
    AtyModule.getinstance().onResume();
    super.onResume();
    ActivityInfo.endResumeTrace(this.getClass().getName());
    AppStaticUtils.onAppLoadEnded(getClass().getName());
  }

  @Override
  protected void onPause() {
    ActivityInfo.pauseActivity(getClass().getName());
    AtyModule.getinstance().onPause(this);
    super.onPause();
  }


  @Override
  protected String getMainComponentName() {
    // Must match the component name registered on the JavaScript side.
    return "AwesomeProject";
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    ActivityInfo.finishActivity(getClass().getName());
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    AppStaticUtils.onAppRestart(getClass().getName());
  }

  @Override
  public  void onStart(){
    //启动Activity 周期检测
    ActivityInfo.onStartTrace(this.getClass().getSimpleName());
    super.onStart();
    // onStart traces use the simple class name, unlike the full name used in the other callbacks.
    ActivityInfo.endStartTrace(this.getClass().getSimpleName());

  }
  @Override
  public void onStop(){
    super.onStop();
    ActivityInfo.stopActivity();
  }
}
