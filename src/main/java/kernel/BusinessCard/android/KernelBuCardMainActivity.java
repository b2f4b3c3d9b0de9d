package kernel.BusinessCard.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the main layout only; holds no further behaviour.
 */
public class KernelBuCardMainActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
}
