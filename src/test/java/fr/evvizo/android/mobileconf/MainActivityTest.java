package fr.evvizo.android.mobileconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.prirevex.operator.PrirevexIt;

import mobile.config.common.CommonConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheFirstScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MobileConfig);
        assertEquals(PrirevexIt.HELLO, CommonConstant.SAY_HELLO);
        assertEquals(activity.getString(R.string.checks_running),
                ((TextView) activity.findViewById(R.id.tvStep)).getText().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0);
        for (int id : new int[] {R.id.buttonClose, R.id.buttonAPN, R.id.buttonPermissions, R.id.buttonRate}) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
    }
}
