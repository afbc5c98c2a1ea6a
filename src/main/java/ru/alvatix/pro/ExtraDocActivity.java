/*
 * Edits a document's extra details: a free-text comment, the payment type (cash or consignment)
 * and whether it goes with documents. The results are stored in the "settings" SharedPreferences,
 * where EditDocActivity.saveDocument reads them. onCreate fills the comment field and the two
 * radio pairs from saved values. A shared click listener mirrors clicks into the consignment and
 * withDocs fields. The close handler rereads the buttons, cleans the comment, stores all three
 * values and finishes.
 */
package ru.alvatix.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ExtraDocActivity extends Activity {
	EditText commentInput;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
    RadioButton cashRadio, consignRadio, withDocsRadio, withoutDocsRadio;
    RadioGroup cashGroup, docsGroup;

    boolean consignment, withDocs;

	// Обработчик нажатия на радио-кнопку
	View.OnClickListener radioListener = new View.OnClickListener() {
		// Only updates the fields; nothing reaches preferences until close_extra_button_Click
		// runs.
		@Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.radio_nal) {
        	consignment = false;
        } else if (id == R.id.radio_consig) {
        	consignment = true;
        } else if (id == R.id.radio_with_docs) {
        	withDocs = true;
        } else if (id == R.id.radio_without_docs) {
        	withDocs = false;
        }
    }};

	/**
	 * Double quotes become single quotes and ampersands become spaces, e.g. Smith & "Co" is stored
	 * as Smith   'Co'.
	 */
	public void close_extra_button_Click(View view) {
		// читаем содержимое комментария к документу, очищаем от разделительных
		// знаков
		String comment = commentInput.getText().toString()
                        .replace("\"", "'")
                        .replace("&", " ");
		// сохраняем полученные данные
		prefsEditor = prefs.edit();
		// The buttons are read, since a screen rotation restores them but not the fields.
		consignment = consignRadio.isChecked();
		withDocs = withDocsRadio.isChecked();
		// true means consignment; EditDocActivity saves this as payment code "1", false as "0".
		prefsEditor.putBoolean("doc_payment_type", consignment); // тип оплаты
		prefsEditor.putBoolean("doc_with_docs_flag", withDocs); // с документами / без
		prefsEditor.putString("doc_comment", comment); // comment
		prefsEditor.apply();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extra_doc_layout);
		prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		commentInput = findViewById(R.id.etComment);
		commentInput.setText(prefs.getString("doc_comment", "")); // сохраненный
																	// комментарий
		withDocs = prefs.getBoolean("doc_with_docs_flag", false);
		// These defaults (no documents, consignment) are the same ones
		// EditDocActivity.saveDocument uses when the keys are absent.
		consignment = prefs.getBoolean("doc_payment_type", true);
		// получаем radiogroups
        cashGroup = findViewById(R.id.rgCash);
        docsGroup = findViewById(R.id.rgDocs);
        // получаем объекты radiobuttons
        cashRadio = findViewById(R.id.radio_nal);
        consignRadio = findViewById(R.id.radio_consig);
		withDocsRadio = findViewById(R.id.radio_with_docs);
		withoutDocsRadio = findViewById(R.id.radio_without_docs);
		// initial setup
		if (withDocs) {
            // Each pair is set in both branches so one button per group is checked to match the
            // loaded flag.
            withDocsRadio.setChecked(true);
            withoutDocsRadio.setChecked(false);
        } else {
            withDocsRadio.setChecked(false);
            withoutDocsRadio.setChecked(true);
        }
        if (consignment) {
            cashRadio.setChecked(false);
            consignRadio.setChecked(true);
        } else {
            cashRadio.setChecked(true);
            consignRadio.setChecked(false);
        }
		// register to listen
        cashRadio.setOnClickListener(radioListener);
        consignRadio.setOnClickListener(radioListener);
		withDocsRadio.setOnClickListener(radioListener);
		withoutDocsRadio.setOnClickListener(radioListener);
	}
}
