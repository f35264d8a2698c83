/*
 * Keeps notes in the notes table of a private SQLite database and lists their text, newest first.
 * onCreate opens the database, creates the table if needed, binds an adapter to the list and fills
 * it. The save button inserts the trimmed text and refills the list, and onDestroy closes the
 * database.
 */
package com.example.tallynotes.ui

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.tools.box.R

/** 记事本: notes are kept in a SQLite table and listed newest first. */
class NotebookActivity : AppCompatActivity() {
    private lateinit var db: SQLiteDatabase
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notebook)
        db = openOrCreateDatabase("notes.db", MODE_PRIVATE, null)
        // AUTOINCREMENT gives each later row a larger _id, which is the order loadNotes sorts by.
        db.execSQL("CREATE TABLE IF NOT EXISTS notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL)")
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        findViewById<ListView>(R.id.note_list).adapter = adapter
        loadNotes()
        val input = findViewById<EditText>(R.id.note_text)
        findViewById<Button>(R.id.note_save).setOnClickListener {
            val note = input.text.toString().trim()
            if (note.isEmpty()) {
                Toast.makeText(this, "笔记内容不能为空", Toast.LENGTH_SHORT).show()
            } else {
                // The note is passed as a bound argument, so quotes in it are stored as typed and
                // do not end the SQL string.
                db.execSQL("INSERT INTO notes (content) VALUES (?)", arrayOf(note))
                input.setText("")
                loadNotes()
            }
        }
    }

    private fun loadNotes() {
        // Cleared first because each call reads every row again; without it the list would show
        // them twice.
        adapter.clear()
        // use closes the cursor once all rows are read.
        db.rawQuery("SELECT content FROM notes ORDER BY _id DESC", null).use { while (it.moveToNext()) adapter.add(it.getString(0)) }
    }

    override fun onDestroy() {
        db.close()
        super.onDestroy()
    }
}
