/*
 * Walks the notes screen. Two notes are added through the edit form, one left by the back key and
 * one by the toolbar's up arrow. Their rows, date, detail page and saved file are then checked. A
 * note with an empty title must not be added, and the list must still show both notes after
 * App.reset.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.gui.activities.Main_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_actionbarActivity;
import com.ralrorio.baseproject.gui.activities.Sc_edit_note_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_note_wrapperActivity;
import com.ralrorio.baseproject.gui.customviews.InputTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Test
    public void addsListsAndOpensNotes() throws Exception {
        App.start();
        Activity notes = App.follow("Mis notas");
        assertEquals(Sc_actionbarActivity.class, notes.getClass());
        assertEquals(0, rows(notes).getChildCount());

        addNote(notes, "Meditar", "Diez minutos", false);
        Activity back = addNote(notes, "Agradecer", "Tres cosas buenas", true);
        assertEquals(notes, back);

        // The date is built the way the rows are expected to show it: day/month/year in the
        // default locale, for the day the test runs.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        RecyclerView list = rows(notes);
        assertEquals(2, list.getChildCount());
        // Rows keep the order in which the notes were added.
        assertEquals("Meditar", text(list.getChildAt(0), R.id.noteRowTitle));
        assertEquals("Agradecer", text(list.getChildAt(1), R.id.noteRowTitle));
        assertEquals(today, text(list.getChildAt(1), R.id.noteRowDate));

        Activity note = App.click(list.getChildAt(1).findViewById(R.id.notesGroup));
        assertEquals(Sc_note_wrapperActivity.class, note.getClass());
        assertEquals("Agradecer", text(note.getWindow().getDecorView(), R.id.noteTitle));
        assertEquals(today, text(note.getWindow().getDecorView(), R.id.noteDate));
        assertEquals("Tres cosas buenas", text(note.getWindow().getDecorView(), R.id.noteContent));
        assertEquals(notes, App.back());

        // The form is left with an empty title, and the list is expected to stay at two rows.
        assertEquals(notes, addNote(notes, "", "Sin título no se guarda", false));
        assertEquals(2, rows(notes).getChildCount());

        // The table file under files/data is read directly, and its count of top-level keys is the
        // number of saved notes.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(notes.getFilesDir(), "data/sc_notes.json").toPath())));
        assertEquals(2, saved.length());
        assertEquals(Main_wrapperActivity.class, App.back().getClass());
        App.reset();
        notes = App.follow("Mis notas");
        assertEquals(2, rows(notes).getChildCount());
    }

    private static Activity addNote(Activity notes, String title, String content, boolean byToolbarArrow) {
        Activity form = App.click(notes.findViewById(R.id.addNoteButton));
        assertEquals(Sc_edit_note_wrapperActivity.class, form.getClass());
        // The title field is expected to start empty on each visit, so the form does not carry
        // over the previous note's text.
        assertTrue(((InputTextView) form.findViewById(R.id.inputNoteTitle)).getEditText().getText().toString().isEmpty());
        ((InputTextView) form.findViewById(R.id.inputNoteTitle)).getEditText().setText(title);
        ((InputTextView) form.findViewById(R.id.inputNoteContent)).getEditText().setText(content);
        // Either way, the activity shown after leaving is returned, and the caller compares it to
        // the notes list.
        if (byToolbarArrow) {
            ((Sc_edit_note_wrapperActivity) form).onSupportNavigateUp();
            return App.show();
        }
        return App.back();
    }

    private static RecyclerView rows(Activity notes) {
        return notes.findViewById(R.id.notesList);
    }

    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
