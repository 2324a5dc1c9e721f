package app.fentelix.gcfleetassistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The launcher: one button for each of Monitor, Sensor management and Share logs, and the parent
 * that their Up arrows return to.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * The onClick of every button in R.layout.activity_main; the button's id names the screen.
     */
    public void openScreen(View button) {
        Class<?> screen;
        if (button.getId() == R.id.btnMonitor)
            screen = MonitorActivity.class;
        else if (button.getId() == R.id.btnManageSensors)
            screen = DeviceMgmtActivity.class;
        else
            screen = ShareLogActivity.class;
        startActivity(new Intent(this, screen));
    }
}
