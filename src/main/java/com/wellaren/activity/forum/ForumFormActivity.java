package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.transfer.news.live.update.R;
import com.wellaren.context.ApplicationContext;

import shared.core.helper.BackgroundTask;
import shared.core.manager.ForumRepository.ActionResult;

/**
 * A screen of text fields and one button that sends them to the forum. An empty field is refused
 * with a message and nothing is sent; a refusal shows the forum's message; a success sets result
 * 1 and finishes the screen.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    public abstract int getLayoutId();

    /**
     * Sends the fields' texts, in the layout's order, to the forum. Runs in the background.
     */
    public abstract ActionResult send(String... texts);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(getLayoutId());
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    public void submit() {
        ViewGroup form = findViewById(R.id.form);
        final String[] texts = new String[form.getChildCount() - 1];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((EditText) form.getChildAt(i)).getText().toString().trim();
            if (texts[i].isEmpty()) {
                Toast.makeText(this, R.string.fill_in_every_field, Toast.LENGTH_LONG).show();
                return;
            }
        }
        new BackgroundTask<Void, Void, ActionResult>() {
            @Override
            public ActionResult doInBackground(Void... params) {
                return send(texts);
            }

            @Override
            public void after(ActionResult result) {
                if (result.Success) {
                    setResult(1);
                    finish();
                } else {
                    Toast.makeText(ForumFormActivity.this, TextUtils.isEmpty(result.ErrorMessage)
                            ? getString(R.string.standard_error_message) : result.ErrorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
