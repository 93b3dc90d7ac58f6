/*
 * Records user interactions in two steps. The on... callbacks only remember a pending view,
 * handler name or custom name and a start time, and reportUserAction later turns that state into a
 * UserAction added to a bounded queue. The target text comes from the view's description or text,
 * a child's label for layouts, or its resource name or hex id. describeActions joins the queue
 * into one string, and a second queue holds foreground stage beans for other code to read and
 * clear. The shared instance comes from UserActionTrackerHolder.
 */
package com.ixreza.useraction;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixreza.activity.ActivityCollector;
import com.ixreza.agent.android.comm.data.ForegroundStageBean;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class UserActionTracker {

	private String lastLabel = null;
	/**
	 * Set only by onCustomAction. When it is non-null, reportUserAction uses it as the event name
	 * and skips the view.
	 */
	private String actionName;
	/**
	 * The kind of the last callback, such as Clicked; reportUserAction prefixes it with on.
	 */
	private String handlerName;
	private View view;
	/**
	 * Time of the pending event in ms. 0 means no pending event, and reportUserAction sets it back
	 * to 0 after each report.
	 */
	private long actionStartTime;
	private Logger logger = null;
	private Queue<UserAction> actions = null;
	private Queue<ForegroundStageBean> foregroundStages = null; // 以队列的方式存储页面在前台的阶段
	/**
	 * getTitle is looked up on the first item that is not a MenuItem and reused for later items.
	 */
	private Method titleGetter = null;

	UserActionTracker() {
		logger = LogManager.getLogger();
		actionStartTime = 0;
		actions = new ConcurrentLinkedQueue<UserAction>();
		foregroundStages = new ConcurrentLinkedQueue<ForegroundStageBean>();
	}

	public final static UserActionTracker getInstance() {
		return UserActionTrackerHolder.instance;
	}

	/**
	 * Example with a limit of 3: the fourth action is added without a removal, and from the fifth
	 * on the oldest is dropped first, so the queue stays at 4 entries.
	 */
	private synchronized void addAction(UserAction a) {
		if (a != null) {
			if (actions.size() > AgentConfig.getInstance().getActionLimit()) { // 超过上限时移除最早的用户操作
				actions.poll();
			}

			actions.offer(a);
		}
	}

	/**
	 * Only stores the pending event and overwrites any earlier one not yet reported; nothing is
	 * queued until reportUserAction runs.
	 */
	private void recordEvent(View v, String onlyUseName, String actionName) {
		actionStartTime = System.currentTimeMillis();
		view = v;
		this.actionName = onlyUseName;
		this.handlerName = actionName;
	}

	/**
	 * Uses the content description first, then a TextView's text. Both pass through trimLabel, so
	 * empty values count as missing.
	 */
	private String getViewLabel(View view) {
		if (view == null) {
			return null;
		}
		String label = trimLabel(view.getContentDescription());
		if (label == null) {
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				label = trimLabel(tv.getText());
			}
		}

		return label;
	}

	/**
	 * Null or empty text gives null; text longer than 50 characters is cut to its first 50.
	 */
	private static String trimLabel(CharSequence label) {
		if (label == null || label.length() <= 0) {
			return null;
		}
		String s = label.toString();

		if (s.length() > 50) {
			s = s.substring(0, 50);
		}

		return s;
	}

	/**
	 * Returns the resource entry name for the view's id, or else 0x plus the id in hex. If the
	 * entry lookup throws, as Resources does for an unknown id, the hex fallback is skipped and
	 * null is returned.
	 */
	private static String getResourceName(View view, Context context) {
		if (view == null) {
			return null;
		}
		String screenName = null;
		try {
			int id = view.getId();
			if (context != null) {
				Resources resources = context.getResources();
				screenName = resources.getResourceEntryName(id);
			}
			if (!TextUtils.isEmpty(screenName)) {
				return screenName;
			}
			screenName = Integer.toHexString(id);
			if (!TextUtils.isEmpty(screenName)) {
				return "0x" + screenName;
			}
		} catch (Exception ex) {
			// 获取失败时返回null
		}
		return null;
	}

	/**
	 * Builds a detached View whose content description is the item's title, so menu clicks go
	 * through the same label lookup as views. A MenuItem gives its title through toString; other
	 * objects give it through a reflective getTitle, whose result must be a CharSequence. Returns
	 * null if there is no item, context or title.
	 */
	private View getViewFromMenuItem(Object item, Context context) {
		if (item != null && context != null) {
			String title = null;
			View view = null;
			try {
				if (item instanceof MenuItem) {
					title = item.toString();
				} else {
					try {
						if (titleGetter == null) { // 只查找一次
							titleGetter = item.getClass().getMethod("getTitle");
						}
						if (titleGetter != null) {
							Object result = titleGetter.invoke(item);
							if (result instanceof CharSequence) {
								title = result.toString();
							}
						}
					} catch (Exception ex) {
						// 取不到标题时按无标题处理
					}
				}

				if (title != null) {
					view = new View(context);
					view.setContentDescription(title);
					return view;
				}
			} catch (Exception ex) {
				// 出错时返回null
			}
		}
		return null;
	}

	final public void onMenuItemClick(Object menuItem, Object source) {
		recordEvent(getViewFromMenuItem(menuItem, DataSender.getContext()), null, "MenuItemClick");
	}

	final public void onOptionsItemSelected(Object menuItem, Object source) {
		recordEvent(getViewFromMenuItem(menuItem, DataSender.getContext()), null, "OptionsItemSelected");
	}

	public final String describeActions() {
		String ret = null;
		for (UserAction action : actions) {
			if (ret == null) {
				ret = "@" + action.toString();
			} else {
				ret += StringUtils.SEPARATOR + action.toString();
			}
		}

		return ret;
	}

	public final void clearActions() {
		while (!actions.isEmpty()) {
			actions.poll();
		}
	}

	/**
	 * Returns the live queue, so callers see and can change later additions.
	 */
	public final Queue<UserAction> getActions() {
		return actions;
	}

	// 以队列的方式存储页面在前台的阶段
	public final Queue<ForegroundStageBean> getForegroundStages() {
		return foregroundStages;
	}

	public final void addForegroundStage(ForegroundStageBean fgStage) {
		if (fgStage != null && foregroundStages != null) {
			foregroundStages.add(fgStage);
		}
	}

	public final void clearForegroundStages() {
		synchronized (foregroundStages) {
			foregroundStages.clear();
		}
	}

	/**
	 * Turns the pending event into a queued UserAction and then resets actionStartTime, even if
	 * building failed. When the agent or user-action switch is off, it returns early and leaves
	 * the pending state as it is.
	 */
	public final void reportUserAction() {
		try {
			// 功能开关
			if (!AgentConfig.getInstance().isEnabled() || !AgentConfig.getInstance().isUserActionEnabled()) {
				return;
			}
			String eventName = null; // 动作名称
			String targetName = null; // 所产生活动所在的控件
			String hexId = null;
			String id = null;

			// With no pending event, the start is set 1 ms back, so the duration below comes out
			// near 1000 and not the whole epoch time.
			if (actionStartTime == 0l) {
				actionStartTime = System.currentTimeMillis() - 1l;
			}
			// The delay is the current time minus ActivityCollector's total time; a result of zero
			// or less is replaced by 2,000,000.
			long delay = AgentConfig.getCurrentTime() - ActivityCollector.getTotalTime();
			if (delay <= 0) {
				delay = 2 * 10 * 100 * 1000;
			}

			// Without a custom name, the event is described from the recorded view and handler. A
			// custom name is used as it is, with target, event and id left null, so toString
			// prints only name(delay).
			if (actionName == null) {
				View targetView = view;
				String eName = handlerName;

				if (targetView != null) {
					String label = getViewLabel(targetView);
					if (label == null && (targetView instanceof ViewGroup)) {
						// 特殊情况,例如LinearLayout,RelativeLayout,FrameLayout
						// 该类控件，只能通过其子View的ResourceId或者标题去
						// 定位用户操作所在的控件
						ViewGroup vg = (ViewGroup) targetView;
						// Takes the first direct child that has a label; grandchildren are not
						// searched.
						for (int i = 0; i < vg.getChildCount(); i++) {
							View xx = vg.getChildAt(i);
							label = getViewLabel(xx);
							if (label != null) {
								break;
							}
						}
					}

					if (label != null) {
						targetName = label;
					} else {
						// 获取ResourceId，有时候会获取不到ResourceName
						String rid = getResourceName(targetView, DataSender.getContext());
						// With no label and no resource name, the text falls back to the class's
						// simple name, such as Touch on ImageView.
						if (rid == null) {
							targetName = "Touch on " + targetView.getClass().getSimpleName();
						} else {
							targetName = "Resource Id: " + rid;
						}
					}
				} else {
					// A callback with no view, such as PageSelected, gives Initiate PageSelected.
					targetName = "Initiate " + eName;
				}
				eventName = "on" + handlerName;
				// 获取控件的hexResourceId
				hexId = view == null ? null : "0x" + Integer.toHexString(view.getId());

				// 获取内部的tag标识
				if (view != null) {
					Object objId = view.getTag();
					if (objId != null) {
						id = objId.toString();
					}
				}
			} else {
				eventName = actionName;
			}

			// Timestamp and duration are ms × 1000. Example: an event recorded 250 ms before the
			// report gives a duration of 250000.
			UserAction action = new UserActionBuilder().setTarget(targetName).setName(eventName).setId(id)
					.setEvent(hexId).setDelay(delay).setTimestamp(System.currentTimeMillis() * 1000)
					.setDuration((System.currentTimeMillis() - actionStartTime) * 1000).build();

			addAction(action);

		} catch (Exception ex) {
			logger.logException("onUserAction methoh occur an error", ex);
			logger.error(ex.toString());
		}

		// Reset so that a later report with no new event uses the 1 ms fallback.
		actionStartTime = 0;
	}

	final public void onItemClick(View v, int position, Object source) {
		recordEvent(v, null, "ItemClicked");
	}

	final public void onViewClick(View v, Object source) {
		recordEvent(v, null, "Clicked");
	}

	final public void onItemSelected(View v, int position, Object source) {
		recordEvent(v, null, "ItemSelected");
	}

	final public void onPageSelected(int position, Object source) {
		recordEvent(null, null, "PageSelected");
	}

	/**
	 * Clears the pending view as well, so the report uses only this name.
	 */
	final public void onCustomAction(String name) {
		recordEvent(null, name, null);
	}
}
