/*
 * Covers the goal screens: RangeView's mapping of a value to a step, and the flow from the
 * add-goal form through the goal list to a goal's detail page. The form is first saved empty to
 * show it stays open, then its title, notes, spinners, time and date are filled and it is saved.
 * The resulting list row is checked against the JSON file the checklist writes under data/ in the
 * app's files directory. On the detail page, moving the slider updates the label and the stored
 * progress, reaching 100 shows the achieved dialog, and back shows the list row refreshed.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.gui.activities.Sc_actionbar_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_add_goal_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_goal_wrapperActivity;
import com.ralrorio.baseproject.gui.customviews.InputTextView;
import com.ralrorio.baseproject.gui.customviews.RangeView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GoalsTest {
    @Test
    public void aRangeFindsTheStepOfItsValue() {
        App.start();
        RangeView range = new RangeView(RuntimeEnvironment.getApplication());
        // With a maximum of 5 steps set after the parameters, a source value of 16 must land on
        // step 3.
        range.setParameters(10, 20, 5, 2);
        range.setMax(5);
        range.onSourceChanged(16);
        assertEquals(3, range.getProgress());
    }

    @Test
    public void addsOpensAndTracksAGoal() throws Exception {
        App.start();
        Activity form = App.follow("Nueva meta");
        assertEquals(Sc_add_goal_wrapperActivity.class, form.getClass());

        // Saving with nothing filled in must keep the form open: App.show() still returns it and
        // it is not finishing.
        App.click(form.findViewById(R.id.scCheckItemSaveButton));
        assertEquals(form, App.show());
        assertFalse(form.isFinishing());

        ((InputTextView) form.findViewById(R.id.scGoalTitleInput)).getEditText().setText("Ahorrar");
        ((InputTextView) form.findViewById(R.id.scGoalNotesInput)).getEditText().setText("Cada mes un poco");
        ((Spinner) form.findViewById(R.id.scGoalRepeatInput)).setSelection(2);
        // A priority stored as 'B' must select spinner row 2; the test then picks row 1, which the
        // list row shows as "M".
        App.run("[{'function':'set','what':'@property.goalPriority','value':'B'}]");
        assertEquals("a stored priority selects its spinner row", 2, ((Spinner) form.findViewById(R.id.scGoalPriorityInput)).getSelectedItemPosition());
        ((Spinner) form.findViewById(R.id.scGoalPriorityInput)).setSelection(1);
        App.click(form.findViewById(R.id.scGoalTimeCalendar));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picked time 7:05 is shown with two-digit hour and minute as "07:05".
        time.updateTime(7, 5);
        App.click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        App.click(form.findViewById(R.id.scGoalDueCalendar));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so month 0 is January, and the text shows
        // day/month/year with two-digit day and month.
        date.updateDate(2027, 0, 31);
        App.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("07:05", text(form, R.id.scGoalTimeText));
        assertEquals("31/01/2027", text(form, R.id.scGoalDueText));

        Activity list = App.click(form.findViewById(R.id.scCheckItemSaveButton));
        assertEquals(Sc_actionbar_wrapperActivity.class, list.getClass());
        // A valid save destroys the form and lands on the goal list activity.
        assertTrue(form.isDestroyed());
        RecyclerView rows = list.findViewById(R.id.scCheckList);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("Ahorrar", text(row, R.id.scCheckItemTitle));
        assertEquals("31/01/2027", text(row, R.id.scCheckItemDue));
        assertEquals("M", text(row, R.id.scCheckItemPriority));
        // The stored goal keeps the repeat choice as interval and the picked time as time, beside
        // what the row displays.
        assertEquals("M", goal().getString("interval"));
        assertEquals("07:05", goal().getString("time"));
        assertEquals("0", text(row, R.id.scCheckItemProgress));

        Activity goal = App.click(row.findViewById(R.id.scCheckItem));
        assertEquals(Sc_goal_wrapperActivity.class, goal.getClass());
        assertEquals("Ahorrar", text(goal, R.id.scGoalTitle));
        assertEquals("Cada mes un poco", text(goal, R.id.scGoalNotes));
        RangeView slider = goal.findViewById(R.id.scGoalProgress);
        assertEquals(0, slider.getProgress());
        assertEquals("0", text(goal, R.id.scGoalProgressLabel));

        // The latest dialog is remembered before sliding, so a progress of 40 can be shown not to
        // open a new one.
        Dialog picker = ShadowDialog.getLatestDialog();
        slider.setProgress(40);
        App.show();
        assertEquals("40", text(goal, R.id.scGoalProgressLabel));
        assertEquals(40, goal().getInt("progress"));
        assertEquals(picker, ShadowDialog.getLatestDialog());

        // Only 100 brings up the achieved dialog, whose positive button then dismisses it.
        slider.setProgress(100);
        App.show();
        assertEquals(100, goal().getInt("progress"));
        Dialog achieved = ShadowDialog.getLatestDialog();
        assertTrue(achieved.isShowing());
        assertEquals(goal.getString(R.string.sc_goal_achieved_dialog__message),
                ((TextView) achieved.findViewById(android.R.id.message)).getText().toString());
        App.click(((AlertDialog) achieved).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(achieved.isShowing());

        // Back from the detail page returns the same list, whose row now reads the stored progress
        // "100".
        assertEquals(list, App.back());
        assertEquals("100", text(rows.getChildAt(0), R.id.scCheckItemProgress));
    }

    /**
     * Reads the checklist file, requires exactly one goal in it and returns that goal whatever id
     * it was saved under.
     */
    private static JSONObject goal() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data/sc_checklist.json");
        JSONObject goals = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertEquals(1, goals.length());
        return goals.getJSONObject(goals.keys().next());
    }

    /**
     * Takes either a View or an Activity as parent, since both offer findViewById; the found view
     * must be a TextView.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
