package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.ixlavan.sophia.app.AppState;

/**
 * Gate before the museum administration: asks for the admin code and opens
 * {@link DocumentManagementActivity} when it matches. The code is the app setting
 * {@code R.string.admin_code}.
 */
public class AdminAuthenticationActivity extends VolumeControlledActivity {

    private EditText codeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppState.inMuseumMode(this)) {
            enableImmersiveMode();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        setTitle(getString(R.string.admin_authentication_title));
        displayBattery();

        getLayoutInflater().inflate(R.layout.admin_authentication, (ViewGroup) findViewById(R.id.content_container), true);
        codeView = findViewById(R.id.admin_code);
        codeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkCode();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.admin_code_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCode();
            }
        });
    }

    /**
     * The right code replaces this screen by the document management, so Back does not return to
     * the code entry. A wrong code is cleared and refused.
     */
    private void checkCode() {
        String code = codeView.getText().toString();
        if (code.equals(getString(R.string.admin_code))) {
            startActivity(new Intent(this, DocumentManagementActivity.class));
            finish();
        } else {
            codeView.setText("");
            Toast.makeText(this, R.string.admin_code_wrong, Toast.LENGTH_SHORT).show();
        }
    }
}
