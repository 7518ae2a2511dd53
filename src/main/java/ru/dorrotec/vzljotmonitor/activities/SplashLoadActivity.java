/*
 * Shows a splash layout, then finishes itself and starts ArchRecordActivity with the same
 * record_id, page_id and filename extras it was given.
 */
package ru.dorrotec.vzljotmonitor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import ru.dorrotec.vzljotmonitor.R;

public class SplashLoadActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_load);

		// Even with zero delay, the posted runnable runs only after onCreate returns, so the
		// layout and action bar setup below happen first.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				Intent intent = new Intent(SplashLoadActivity.this, ArchRecordActivity.class);
				// Assumes the launching intent carries extras. Missing int keys read as 0.
				int record_id = getIntent().getExtras().getInt("record_id");
				int number_of_page = getIntent().getExtras().getInt("page_id");
				String filename = getIntent().getExtras().getString("filename");
				intent.putExtra("record_id", record_id);
				intent.putExtra("page_id", number_of_page);
				intent.putExtra("filename", filename);
				startActivity(intent);
			}
		},0);

		getSupportActionBar().setSubtitle(getResources().getString(R.string.saved_data));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
