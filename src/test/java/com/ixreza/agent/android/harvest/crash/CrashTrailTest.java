/*
 * Checks that user-action hooks become action events and feed the action chain attached to a
 * custom exception. The agent starts before each test. The test opens an activity with a non-ASCII
 * nested class name and builds a button, a text row and popup menu items on it. It calls each
 * hook, then adds a custom action and a user exception, and uploads.
 */
package com.ixreza.agent.android.harvest.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.agent.android.harvest.TracedActivity;
import com.ixreza.useraction.UserActionTracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashTrailTest {
    @Rule
    public final AgentRun run = new AgentRun();

    /** A page whose name is not ASCII: its chain entry still keeps the actions whole. */
    public static class Kassenübersicht extends TracedActivity {
    }

    @Before
    public void setUp() throws Exception {
        run.start();
    }


    /**
     * optString with a null default returns null when vn is absent, which the custom action
     * expects since it carries no view.
     */
    private static void assertAction(JSONObject action, String view, String name, int type) throws Exception {
        assertEquals(view, action.optString("vn", null));
        assertEquals(name, action.getString("an"));
        assertEquals(type, action.getInt("t"));
    }

    @Test
    public void hookedActionsGoUpAsActionEventsAndInTheActionChain() throws Exception {
        ActivityController<Kassenübersicht> page = Robolectric.buildActivity(Kassenübersicht.class).setup();
        Activity activity = page.get();
        Button pay = new Button(activity);
        pay.setText("Pay");
        TextView row = new TextView(activity);
        row.setText("Row 2");
        Menu menu = new PopupMenu(activity, pay).getMenu();
        CrashTrail trail = CrashTrail.getInstance();
        // As an instrumented listener calls the hook: the event on entry, then the report.
        trail.onClickEventEnter(pay, null);
        trail.onClickStartEventEnter();
        trail.onItemClickEnter(row, 1, null);
        trail.onClickStartEventEnter();
        trail.onMenuItemClickEnter(menu.add("Share"), null);
        trail.onClickStartEventEnter();
        trail.onOptionsItemSelectedEnter(menu.add("Settings"), activity);
        trail.onClickStartEventEnter();
        // A page selection has no view. Its vn is expected as "Initiate PageSelected" with type 6.
        trail.onPageSelectedEnter(2, null);
        trail.onClickStartEventEnter();
        UserActionTracker.getInstance().onCustomAction("Checkout");
        UserActionTracker.getInstance().reportUserAction();
        // The exception is recorded after all the actions, so its chain under as is expected to
        // hold them and end with Checkout.
        Statistics.setUserException("PayError", "declined", "at Pay");

        run.upload();
        page.pause().stop().destroy();
        List<JSONObject> actions = run.values("action");
        // Five hooked actions plus the custom one make six. The types are 1, 3, 4, 5 and 6, and 1
        // again for Checkout.
        assertEquals(6, actions.size());
        assertAction(actions.get(0), "Pay", "onClicked", 1);
        assertAction(actions.get(1), "Row 2", "onItemClicked", 3);
        assertAction(actions.get(2), "Share", "onMenuItemClick", 4);
        assertAction(actions.get(3), "Settings", "onOptionsItemSelected", 5);
        assertAction(actions.get(4), "Initiate PageSelected", "onPageSelected", 6);
        assertAction(actions.get(5), null, "Checkout", 1);
        String chain = run.values("customexception").get(0).getString("as");
        // A nested class name contains "$", and each chain entry is written as page@action, so the
        // umlaut must survive in both parts.
        assertTrue(chain, chain.contains("$Kassenübersicht@onClicked(Pay,") && chain.endsWith("$Kassenübersicht@Checkout"));
    }
}
