/*
 * A reusable setup-step card: it inflates its own layout into itself and caches the badge, title,
 * status, progress bar and action button. showStep fills in the title, the action label and the
 * click listener, then resets the card to the waiting state. setStatus can then be called
 * repeatedly to switch the badge text and colour, the status text, and which of the progress bar
 * or action button is visible.
 */
package velsavo.com.l1mini.setup;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import velsavo.com.l1mini.R;

/**
 * Setup 页复用步骤卡片。
 */
public class SetupStepView extends LinearLayout {
    private TextView badge;
    private TextView titleView;
    private TextView statusView;
    private ProgressBar progressBar;
    private Button actionButton;

    public SetupStepView(Context context) {
        super(context);
        bindViews(context);
    }

    public SetupStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews(context);
    }

    /**
     * Both constructors run this, so every cached field is set before showStep or setStatus can be
     * called.
     */
    private void bindViews(Context context) {
        setOrientation(VERTICAL);
        // attachToRoot is true, so the inflated children are added under this view and the
        // findViewById calls below can resolve them.
        LayoutInflater.from(context).inflate(R.layout.v2_item_setup_step, this, true);
        badge = (TextView) findViewById(R.id.txt_setup_step_icon);
        titleView = (TextView) findViewById(R.id.txt_setup_step_title);
        statusView = (TextView) findViewById(R.id.txt_setup_step_status);
        progressBar = (ProgressBar) findViewById(R.id.progress_setup_step);
        actionButton = (Button) findViewById(R.id.btn_setup_step_action);
    }

    /**
     * 初始化步骤内容，并置为等待态。
     */
    public void showStep(String titleText, String actionText, View.OnClickListener listener) {
        titleView.setText(titleText);
        actionButton.setText(actionText);
        actionButton.setOnClickListener(listener);
        // The message is empty because the waiting branch ignores it and always shows its fixed
        // text.
        setStatus(StepState.PENDING, "");
    }

    /**
     * 更新步骤状态。
     */
    public void setStatus(StepState state, String message) {
        progressBar.setVisibility(state == StepState.RUNNING ? View.VISIBLE : View.GONE);
        // The action button, and so the listener from showStep, is reachable only in the FAILED
        // state.
        actionButton.setVisibility(state == StepState.FAILED ? View.VISIBLE : View.GONE);
        // Status text stays in the secondary colour for RUNNING and waiting, even though the
        // RUNNING badge is blue. Only SUCCESS and FAILED override it.
        int color = R.color.v2_secondary;
        if (state == StepState.SUCCESS) {
            badge.setText(getResources().getString(R.string.v2_setup_badge_done));
            color = R.color.v2_green;
            badge.setTextColor(ContextCompat.getColor(getContext(), R.color.v2_green));
            // A null or empty message falls back to the default string for that state.
            statusView.setText(message != null && message.length() > 0 ? message : getResources().getString(R.string.v2_setup_step_success));
        } else if (state == StepState.RUNNING) {
            badge.setText(getResources().getString(R.string.v2_setup_badge_running));
            badge.setTextColor(ContextCompat.getColor(getContext(), R.color.v2_blue));
            statusView.setText(message != null && message.length() > 0 ? message : getResources().getString(R.string.v2_setup_step_running));
        } else if (state == StepState.FAILED) {
            badge.setText(getResources().getString(R.string.v2_setup_badge_failed));
            color = R.color.v2_red;
            badge.setTextColor(ContextCompat.getColor(getContext(), R.color.v2_red));
            statusView.setText(message != null && message.length() > 0 ? message : getResources().getString(R.string.v2_setup_step_failed));
        } else {
            badge.setText(getResources().getString(R.string.v2_setup_badge_waiting));
            badge.setTextColor(ContextCompat.getColor(getContext(), R.color.v2_tertiary));
            statusView.setText(getResources().getString(R.string.v2_setup_waiting));
        }
        statusView.setTextColor(ContextCompat.getColor(getContext(), color));
    }
}
