/*
 * Shows a checklist of preset connection complaints plus two free-text fields, and joins the
 * user's answers into one text report. The list of ProblemItem rows is shared by the adapter and
 * both click handlers. Row taps flip flags in that list, and submit reads the flags back with the
 * two fields before handing the text to Utils.openSupportReport.
 */
package com.dordabex.simpleovpncon.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.adapter.ProblemsListAdapter;
import com.dordabex.simpleovpncon.adapter.ProblemsListAdapter.ProblemItem;
import com.dordabex.simpleovpncon.utils.Utils;

import java.util.ArrayList;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Null until onCreate fills it; the flags set by row taps live here, so this is what submit
     * reads.
     */
    protected ArrayList<ProblemItem> problemsItems = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_feedback);
        // Pads the root by the system bar insets so edge-to-edge content does not run under the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });


        ImageView btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();
            }
        });


        // Every entry starts unchecked; list order is row order, so a click position indexes
        // straight into this list.
        problemsItems = new ArrayList<>();
        problemsItems.add(new ProblemItem(getString(R.string.pls_much_ads), false));
        problemsItems.add(new ProblemItem(getString(R.string.pls_speed_slow), false));
        problemsItems.add(new ProblemItem(getString(R.string.pls_always_conn), false));
        problemsItems.add(new ProblemItem(getString(R.string.pls_auto_dis), false));
        problemsItems.add(new ProblemItem(getString(R.string.pls_server_full), false));

        final ProblemsListAdapter adapter = new ProblemsListAdapter(this, problemsItems);

        final ListView listView = findViewById(R.id.problems_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Changes the model rather than the row view, then notifyDataSetChanged has the
                // adapter redraw from it.
                problemsItems.get(position).checked = !problemsItems.get(position).checked;
                adapter.notifyDataSetChanged();
            }
        });

        Button btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every part ends in a newline. With the second and fourth rows checked, the text
                // is a newline, those two titles on their own lines, then the other-problems text
                // and the email on their own lines. Empty fields still add their newline, so
                // nothing filled in gives three newlines.
                String completeMessage = "\n";
                for(ProblemItem problemItem: problemsItems){
                    if(problemItem.checked){
                        completeMessage += problemItem.title + "\n";
                    }
                }
                EditText otherProblems = findViewById(R.id.other_problems);
                EditText userEmail = findViewById(R.id.email);

                completeMessage += otherProblems.getText() + "\n";
                completeMessage += userEmail.getText() + "\n";

                Utils.openSupportReport(FeedbackActivity.this, completeMessage);
            }
        });
    }
}
