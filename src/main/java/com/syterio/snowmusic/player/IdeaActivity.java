/*
 * Screen for sending user feedback: init wires a back button and a submit button to one shared
 * click listener, the submit path checks the two text fields, and sendIdea then posts them to the
 * server on a background task. The task reports its outcome through a progress update, which shows
 * a toast and closes the screen, so the activity finishes whether or not the upload worked.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syterio.snowmusic.player.http.ServerAccess;

public class IdeaActivity extends Activity {

    private EditText contentEditText;
    private EditText emailEditText;
    private Button breakBtn;
    private Button comButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.idea_lay);
        init();
    }

    private void init() {
        breakBtn = (Button) findViewById(R.id.breakBtn);
        contentEditText = (EditText) findViewById(R.id.idea_content);
        emailEditText = (EditText) findViewById(R.id.idea_mail);
        comButton = (Button) findViewById(R.id.idea_okBtn);

        breakBtn.setOnClickListener(onClickListener);
        comButton.setOnClickListener(onClickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                // Back closes the screen with a slide-out transition, and then the default key
                // handling still runs.
                this.overridePendingTransition(R.anim.no_move, R.anim.right_out);
                break;

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * One listener serves both buttons and picks the action by view id; clicks from any other id
     * are ignored.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.breakBtn:
                    IdeaActivity.this.finish();
                    IdeaActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    break;

                case R.id.idea_okBtn:
                    String content = IdeaActivity.this.contentEditText
                            .getText().toString();
                    String mail = IdeaActivity.this.emailEditText
                            .getText().toString();

                    // Both checks only count characters: content of 4 characters is refused, while
                    // a mail value passes on length alone, so "abcde" is accepted.
                    if (content.length() < 5) {
                        Toast.makeText(IdeaActivity.this, "内容不能少于5个字.",
                                Toast.LENGTH_SHORT).show();
                    } else if (mail.length() < 5) {
                        Toast.makeText(IdeaActivity.this, "请填写邮箱.",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(IdeaActivity.this, "正在提交意见...",
                                Toast.LENGTH_SHORT).show();
                        sendIdea(content, mail);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private void sendIdea(final String content, final String mail) {
        // The network call runs off the main thread; publishProgress carries 1 on success or 0 on
        // any exception, so the result is handled on the main thread in onProgressUpdate, and the
        // value doInBackground returns is never read.
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                try {
                    ServerAccess serverAccess = new ServerAccess(IdeaActivity.this);
                    serverAccess.addIdea(content, mail);
                    publishProgress(1);
                } catch (Exception e) {
                    publishProgress(0);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                switch (values[0]) {
                    case 0:
                        Toast.makeText(IdeaActivity.this, "提交失败, 请检查网络！", Toast.LENGTH_SHORT).show();
                        break;

                    case 1:
                        Toast.makeText(IdeaActivity.this, "提交成功, 谢谢您的宝贵意见!", Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }
                // Reached for both outcomes, so a failed submission also closes the screen and the
                // typed text is gone.
                IdeaActivity.this.finish();
                super.onProgressUpdate(values);
            }
        }.execute(0);
    }

}
