/*
 * Builds its title, text and up to two buttons from the intent extras that showDialog puts, and
 * each button ends the activity with a fixed result code.
 */
package app.common.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.magnifying.R;

/**
 * The message box of SettingsStore.showDialog. The first button returns the request code as the
 * result code; the other button and back return RESULT_CANCELED.
 */
public class MessageDialog extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_dialog);
        setTitle(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.messagetext)).setText(getIntent().getStringExtra("message"));

        // Defaults to 0 when the extra is missing, in which case the first button answers with 0,
        // the same value as RESULT_CANCELED.
        final int requestCode = getIntent().getIntExtra("requestCode", 0);
        setupButton(R.id.okbutton, getIntent().getStringExtra("ok"), requestCode);
        setupButton(R.id.cancelbutton, getIntent().getStringExtra("cancel"), RESULT_CANCELED);
    }

    public final void setupButton(int id, String text, final int resultCode) {
        Button button = (Button) findViewById(id);
        // A null or empty label hides the button with GONE, so it takes no room in the layout.
        if (text == null || text.isEmpty()) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(resultCode);
                finish();
            }
        });
    }
}
