/*
 * Singleton that relays UI interaction callbacks to the UserActionTracker singleton, passing each
 * argument through unchanged and in the same order.
 */
package com.ixreza.agent.android.harvest.crash;

import android.view.View;

import com.ixreza.useraction.UserActionTracker;

public class CrashTrail
{
  /**
   * Private so the only instance is the one Holder creates.
   */
  private CrashTrail()
  {
  }

  public static CrashTrail getInstance()
  {
    // Holder is initialized on the first call here, so the instance is created once, on first use,
    // with class initialization providing the synchronization.
    return Holder.INSTANCE;
  }

  public void onClickEventEnter(View paramView, Object paramObject)
  {
    UserActionTracker.getInstance().onViewClick(paramView, paramObject);
  }

  /**
   * Takes no view; asks the tracker to report the user actions it has collected.
   */
  public void onClickStartEventEnter() {
    UserActionTracker.getInstance().reportUserAction();
  }

  public void onItemClickEnter(View paramView, int paramInt, Object paramObject)
  {
    UserActionTracker.getInstance().onItemClick(paramView, paramInt, paramObject);
  }

  public void onItemSelectedEnter(View paramView, int paramInt, Object paramObject)
  {
    UserActionTracker.getInstance().onItemSelected(paramView, paramInt, paramObject);
  }

  public void onMenuItemClickEnter(Object paramObject1, Object paramObject2)
  {
    UserActionTracker.getInstance().onMenuItemClick(paramObject1, paramObject2);
  }

  public void onOptionsItemSelectedEnter(Object paramObject1, Object paramObject2)
  {
    UserActionTracker.getInstance().onOptionsItemSelected(paramObject1, paramObject2);
  }

  public void onPageSelectedEnter(int paramInt, Object paramObject)
  {
    UserActionTracker.getInstance().onPageSelected(paramInt, paramObject);
  }

  private static class Holder
  {
    public static final CrashTrail INSTANCE = new CrashTrail();
  }
}
