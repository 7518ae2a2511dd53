/*
 * Lets the user edit the first record number and record count of one archive, which is looked up
 * through HashHelper by an id passed in the launching intent. onCreate reads the ids, finds the
 * archive and fills two text fields with its current values. The apply button maps the caption
 * from ProjectViewerActivity to a device type and checks both fields against bounds chosen by that
 * type and the archive id. Only values that pass are written into the MBArchive object. In every
 * case the activity then sets RESULT_OK with an empty intent and finishes.
 */
package ru.dorrotec.vzljotmonitor.index_archive_param_editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.modbus.MBArchive;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectViewerActivity;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;

/*
*  Редактарирование параметров индексного архива
* */
public class IndexArchiveParamActivity extends AppCompatActivity {
    /**
     * Input fields for the first record number and the record count, found in onCreate only after
     * the archive lookup succeeds.
     */
    EditText first_record_number, number_of_records;
    /**
     * Archive being edited, as returned by HashHelper; the apply handler writes accepted values
     * straight into it.
     */
    MBArchive archive;
    /**
     * Both ids come from intent extras and default to 0 when absent; archive_id also picks which
     * bounds apply.
     */
    private int archive_id, group_id;
    /**
     * Extra keys the caller must use when building the intent that starts this activity.
     */
    public static final String ARCHIVE_ID = "ARCHIVE_ID";
    public static final String GROUP_ID = "GROUP_ID";


    /**
     * Setup must happen in order: read the id, fetch the archive, then inflate the layout and fill
     * the fields, because the fields are filled from archive getters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a final local so the anonymous click listener below can use it for its toasts.
        final Context ctx = getApplicationContext();

        //забираем идентификтаор архива, с которым будем работать, из интента передачи
        Intent intent = getIntent();
        // getIntExtra returns 0 when the key is missing, so a caller that omits ARCHIVE_ID looks
        // up archive 0.
        archive_id = intent.getIntExtra(ARCHIVE_ID, 0);
        group_id = intent.getIntExtra(GROUP_ID, 0);


        //дотягиваемся до объекта, с которым будем работать
        archive = HashHelper.getArchiveByID(archive_id);
        // Returns before setContentView, so when the lookup fails no layout is shown and no
        // listener is attached.
        if (archive == null) { //в ХЭШ отсутствует запрашиваемый архив
            return;
        }

        // The layout must be set before any findViewById call, which would otherwise find no
        // views.
        setContentView(R.layout.index_archive_param);

        first_record_number = findViewById(R.id.first_record_number);
        // Shows the current first record number as decimal text, the form the handler later parses
        // back.
        first_record_number.setText(Integer.toString(archive.GetArchFirst()));

        number_of_records = findViewById(R.id.number_of_records);
        // Likewise shows the current record count so the user edits from the existing values.
        number_of_records.setText(Integer.toString(archive.GetArchCount()));

        Button apply_button = findViewById(R.id.button);
        // Validation and saving happen only on this click; typing in the fields changes nothing
        // until then.
        apply_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Toast toast;
                // The caption is compared exactly against six fixed strings; any other caption
                // gives type -1 and no changes.
                final String projectCaption = ProjectViewerActivity.getProjectCaption();
                int projectType;
                // Turns the caption into a small number so the bounds switch below can branch on
                // it.
                switch(projectCaption) {
                    case "\u0422\u0421\u0420\u0412-024\u041c": projectType = 0; break;
                    case "\u0422\u0421\u0420\u0412-025": projectType = 1; break;
                    case "\u0422\u0421\u0420\u0412-042": projectType = 2; break;
                    case "\u0422\u0421\u0420\u0412-026\u041c": projectType = 3; break;
                    case "\u0422\u0421\u0420\u0412-034": projectType = 4; break;
                    case "\u041B\u0430\u0439\u0442 \u041C": projectType = 5; break;
                    default: projectType = -1; break;
                }
                //допустимые пределы записей зависят от прибора и архива;
                //для остальных приборов и архивов параметры не меняются
                try {
                // Each device type lists archive ids and a pair of limits: the first record must
                // lie in 0..N-1 and the count in 1..N, where N is 500, 100, 512, 2048, 1024, 256
                // or 32 depending on the branch.
                switch(projectType) {
                    case 0:
                        if (archive_id == 31 || archive_id == 34 || archive_id == 37) {
                            // The four checks run left to right with short-circuit evaluation; for
                            // N = 500, first 499 with count 1 passes, while first 500 fails at
                            // once and the count field is never parsed.
                            if ((Integer.parseInt(first_record_number.getText().toString()) <= 499) &&
                                    (Integer.parseInt(first_record_number.getText().toString()) >= 0) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) >= 1) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) <= 500)) {
                                // The first number is stored before the count; both fields are
                                // parsed again here and succeed because they just passed the
                                // checks.
                                archive.SetArchFirst(Integer.parseInt(first_record_number.getText().toString()));
                                archive.SetArchCount(Integer.parseInt(number_of_records.getText().toString()));

                            } else {
                                // Out-of-range input leaves the archive unchanged and only shows a
                                // short toast.
                                String toast_text = "Запись(и) за допустимыми пределами";
                                toast = Toast.makeText(ctx, toast_text, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else if (archive_id == 40 || archive_id == 43) {
                            // Same check with N = 100: first 0..99, count 1..100.
                            if ((Integer.parseInt(first_record_number.getText().toString()) <= 99) &&
                                    (Integer.parseInt(first_record_number.getText().toString()) >= 0) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) >= 1) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) <= 100)) {
                                archive.SetArchFirst(Integer.parseInt(first_record_number.getText().toString()));
                                archive.SetArchCount(Integer.parseInt(number_of_records.getText().toString()));

                            } else {
                                String toast_text = "Запись(и) за допустимыми пределами";
                                toast = Toast.makeText(ctx, toast_text, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else if (archive_id == 46) {
                            // Same check with N = 512, so first 511 with count 512 passes and
                            // count 513 fails.
                            if ((Integer.parseInt(first_record_number.getText().toString()) <= 511) &&
                                    (Integer.parseInt(first_record_number.getText().toString()) >= 0) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) >= 1) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) <= 512)) {
                                archive.SetArchFirst(Integer.parseInt(first_record_number.getText().toString()));
                                archive.SetArchCount(Integer.parseInt(number_of_records.getText().toString()));

                            } else {
                                String toast_text = "Запись(и) за допустимыми пределами";
                                toast = Toast.makeText(ctx, toast_text, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        // Ends this device's case; archive ids not listed under it leave the
                        // archive untouched.
                        break;
                    // Second device type: archive ids 28, 31 and 34 allow up to 2048 records, and
                    // ids 37 and 40 allow up to 512.
                    case 1:
                        if (archive_id == 28 || archive_id == 31 || archive_id == 34) {
                            // For example, first 2047 with count 1 passes, and first 2048 fails.
                            if ((Integer.parseInt(first_record_number.getText().toString()) <= 2047) &&
                                    (Integer.parseInt(first_record_number.getText().toString()) >= 0) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) >= 1) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) <= 2048)) {
                                archive.SetArchFirst(Integer.parseInt(first_record_number.getText().toString()));
                                archive.SetArchCount(Integer.parseInt(number_of_records.getText().toString()));

                            } else {
                                String toast_text = "Запись(и) за допустимыми пределами";
                                toast = Toast.makeText(ctx, toast_text, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else if (archive_id == 37 || archive_id == 40) {
                            if ((Integer.parseInt(first_record_number.getText().toString()) <= 511) &&
                                    (Integer.parseInt(first_record_number.getText().toString()) >= 0) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) >= 1) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) <= 512)) {
                                archive.SetArchFirst(Integer.parseInt(first_record_number.getText().toString()));
                                archive.SetArchCount(Integer.parseInt(number_of_records.getText().toString()));

                            } else {
                                String toast_text = "Запись(и) за допустимыми пределами";
                                toast = Toast.makeText(ctx, toast_text, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        break;
                    // Third device type: ids 27, 30 and 33 use N = 1024, and ids 36 and 39 use N =
                    // 512.
                    case 2:
                        if (archive_id == 27 || archive_id == 30 || archive_id == 33) {
                            if ((Integer.parseInt(first_record_number.getText().toString()) <= 1023) &&
                                    (Integer.parseInt(first_record_number.getText().toString()) >= 0) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) >= 1) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) <= 1024)) {
                                archive.SetArchFirst(Integer.parseInt(first_record_number.getText().toString()));
                                archive.SetArchCount(Integer.parseInt(number_of_records.getText().toString()));

                            } else {
                                String toast_text = "Запись(и) за допустимыми пределами";
                                toast = Toast.makeText(ctx, toast_text, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else if (archive_id == 36 || archive_id == 39) {
                            if ((Integer.parseInt(first_record_number.getText().toString()) <= 511) &&
                                    (Integer.parseInt(first_record_number.getText().toString()) >= 0) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) >= 1) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) <= 512)) {
                                archive.SetArchFirst(Integer.parseInt(first_record_number.getText().toString()));
                                archive.SetArchCount(Integer.parseInt(number_of_records.getText().toString()));

                            } else {
                                String toast_text = "Запись(и) за допустимыми пределами";
                                toast = Toast.makeText(ctx, toast_text, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        break;
                    // Fourth device type: ids 26 and 29 use N = 256, and id 32 uses the smallest
                    // limit, N = 32.
                    case 3:
                        if (archive_id == 26 || archive_id == 29) {
                            if ((Integer.parseInt(first_record_number.getText().toString()) <= 255) &&
                                    (Integer.parseInt(first_record_number.getText().toString()) >= 0) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) >= 1) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) <= 256)) {
                                archive.SetArchFirst(Integer.parseInt(first_record_number.getText().toString()));
                                archive.SetArchCount(Integer.parseInt(number_of_records.getText().toString()));

                            } else {
                                String toast_text = "Запись(и) за допустимыми пределами";
                                toast = Toast.makeText(ctx, toast_text, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else if (archive_id == 32) {
                            // With N = 32, first 31 with count 32 passes and first 32 fails.
                            if ((Integer.parseInt(first_record_number.getText().toString()) <= 31) &&
                                    (Integer.parseInt(first_record_number.getText().toString()) >= 0) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) >= 1) &&
                                    (Integer.parseInt(number_of_records.getText().toString()) <= 32)) {
                                archive.SetArchFirst(Integer.parseInt(first_record_number.getText().toString()));
                                archive.SetArchCount(Integer.parseInt(number_of_records.getText().toString()));

                            } else {
                                String toast_text = "Запись(и) за допустимыми пределами";
                                toast = Toast.makeText(ctx, toast_text, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        break;
                    // Types with no case here, including -1, make no change and show no toast.
                    default: break;

                }
                } catch (NumberFormatException e) {
                    // Empty, non-numeric or out-of-int-range text makes parseInt throw. The catch
                    // shows the same message as the range checks, and the archive keeps any value
                    // already set.
                    Toast.makeText(ctx, "Запись(и) за допустимыми пределами", Toast.LENGTH_SHORT).show();
                }
                // Runs after every branch, whether the values were accepted, rejected or left
                // unchecked, so the caller cannot tell the outcome from the result code.
                setResult(RESULT_OK, new Intent());
                // Closes the editor right after the toast, if any, so the user returns to the
                // calling screen.
                finish();
            }
        });

    }
}
