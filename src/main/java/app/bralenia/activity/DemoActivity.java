package app.bralenia.activity;

import androidx.appcompat.app.AppCompatActivity;

// The screen after login.
public class DemoActivity extends AppCompatActivity {
}
