/*
 * The report text is built once in onCreate, so it shows the state at the moment the screen
 * opened. The send button passes this activity to DiagnosticsHelper, which composes the email
 * itself.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.DiagnosticsHelper;

/**
 * Shows the diagnostic information and sends it, with the log, to support by email.
 */
public class DiagnosticsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);
        ((TextView) findViewById(R.id.diagnostics_text)).setText(DiagnosticsHelper.getAllDiagnosticInfoAsString(this));
        findViewById(R.id.send_diagnostics_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DiagnosticsHelper.sendEmailWithLogsAndDiagnosticInfo(DiagnosticsActivity.this);
            }
        });
    }
}
