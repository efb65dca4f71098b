/*
 * Lists the stored automation rules and lets the user add preset rules, rename or delete a rule,
 * or open the AI rule dialog. Every change goes through the RuleStore singleton. The activity
 * registers as its listener in onCreate and unregisters in onDestroy, and it refreshes from the
 * store on each change and on each resume. The local rules list is a snapshot copied in
 * refreshList. RulesAdapter reads only that snapshot, so the list on screen changes only after a
 * refresh.
 */
package velsavo.com.l1mini.autorule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import velsavo.com.l1mini.R;

public class AutoRulesActivity extends AppCompatActivity implements RuleStore.Listener {
    /**
     * Bound to the main looper so that posted refreshes touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the adapter's data; it is replaced wholesale in refreshList and never edited in place.
     */
    private final List<AutoRule> rules = new ArrayList<AutoRule>();
    private ListView listView;
    private TextView emptyView;
    private RulesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_rules);
        listView = (ListView) findViewById(R.id.list_auto_rules);
        emptyView = (TextView) findViewById(R.id.txt_auto_rules_empty);
        Button ai = (Button) findViewById(R.id.btn_auto_rules_ai);
        Button leftDoors = (Button) findViewById(R.id.btn_auto_rules_quick_left_doors);
        Button rightDoors = (Button) findViewById(R.id.btn_auto_rules_quick_right_doors);
        Button seatVent = (Button) findViewById(R.id.btn_auto_rules_quick_seat_vent);
        adapter = new RulesAdapter();
        listView.setAdapter(adapter);
        ai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The AI dialog gets the shared "L1Setting" preferences and a null rule, so it
                // starts without a rule to edit.
                SharedPreferences p = getSharedPreferences("L1Setting", Context.MODE_PRIVATE);
                new AiRuleDialog(AutoRulesActivity.this, p, null).show();
            }
        });
        leftDoors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLeftDoorRules();
            }
        });
        rightDoors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRightDoorRules();
            }
        });
        seatVent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSeatVentRule();
            }
        });
        // Registering before the first refreshList means a store change after this point also
        // triggers a refresh. The matching removeListener in onDestroy stops the store from
        // holding a finished activity.
        RuleStore.getInstance().addListener(this);
        refreshList();
    }

    @Override
    protected void onDestroy() {
        RuleStore.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here as well catches store changes made while the activity was paused, such
        // as those from the AI dialog.
        refreshList();
    }

    @Override
    public void onRulesChanged() {
        // Posting to the handler keeps refreshList on the main thread, whatever thread calls
        // onRulesChanged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    private void addLeftDoorRules() {
        // Removes two rules stored under other names before the combined left-side rule is saved,
        // so the old and new door rules do not both stay stored.
        deleteRules("\u5de6\u524d\u95e8\u8054\u52a8", "\u5de6\u540e\u95e8\u8054\u52a8");
        String step0 = "LEFT_BACK";
        // Builds one rule covering both doors "LF" and "LR", with "LEFT_BACK" as its only horn
        // step. saveRules returns null on success, which makes showToast pick the success text.
        String err = saveRules(createDoorRule("\u5de6\u4fa7\u8f66\u95e8\u8054\u52a8", new String[]{"LF", "LR"}, step0));
        showToast(err, "\u5df2\u6dfb\u52a0\u5de6\u4fa7\u8f66\u95e8\u8054\u52a8");
    }

    private void addRightDoorRules() {
        deleteRules("\u53f3\u524d\u95e8\u8054\u52a8", "\u53f3\u540e\u95e8\u8054\u52a8");
        // Mirrors the left-side preset, with doors "RF" and "RR" and step "RIGHT_BACK".
        String err = saveRules(createDoorRule("\u53f3\u4fa7\u8f66\u95e8\u8054\u52a8", new String[]{"RF", "RR"}, "RIGHT_BACK"));
        showToast(err, "\u5df2\u6dfb\u52a0\u53f3\u4fa7\u8f66\u95e8\u8054\u52a8");
    }

    private void addSeatVentRule() {
        AutoRule r = AutoRule.create("\u9ad8\u6e29\u5f00\u4e3b\u9a7e\u5ea7\u6905\u901a\u98ce");
        RuleCondition running = new RuleCondition();
        // The "boot" trigger with state 3 starts the rule. The "temp" condition with "gt" 25.0
        // must also hold, so at 26.0 the action runs and at exactly 25.0 it does not.
        running.type = "boot";
        running.state = 3;
        RuleCondition hot = new RuleCondition();
        hot.type = "temp";
        hot.operator = "gt";
        hot.value = 25.0;
        r.triggers.add(running);
        r.conditions.add(hot);
        r.actions.add(RuleAction.of("\u6253\u5f00\u4e3b\u9a7e\u5ea7\u6905\u901a\u98ce"));
        // Takes over the id of any stored rule with the same name, so pressing the preset again
        // overwrites that rule instead of adding a duplicate.
        restoreRuleId(r);
        String err = RuleStore.getInstance().saveRule(r);
        Toast.makeText(this, err == null ? "\u5df2\u6dfb\u52a0\u9ad8\u6e29\u5ea7\u6905\u901a\u98ce\u89c4\u5219" : err, Toast.LENGTH_SHORT).show();
    }

    /**
     * For each door the rule gets a trigger "door == 1.0" and an end condition "door == 0.0". With
     * doors {"LF","LR"} it has two triggers and two end conditions. The single action carries a
     * one-element list holding the horn step.
     */
    private AutoRule createDoorRule(String name, String[] doors, String horn) {
        AutoRule r = AutoRule.create(name);
        for (int i = 0; i < doors.length; i++) {
            RuleCondition open = new RuleCondition();
            open.type = "door";
            open.target = doors[i];
            open.operator = "eq";
            open.value = 1.0;
            r.triggers.add(open);
            RuleCondition close = new RuleCondition();
            close.type = "door";
            close.target = doors[i];
            close.operator = "eq";
            close.value = 0.0;
            r.endConditions.add(close);
        }
        List<String> horns = new ArrayList<String>();
        horns.add(horn);
        r.actions.add(RuleAction.of(horns));
        restoreRuleId(r);
        return r;
    }

    // Reuse the id of a stored rule with the same name so saving replaces it.
    private void restoreRuleId(AutoRule rule) {
        // Without a non-empty name there is nothing to match, so the rule keeps the id
        // AutoRule.create gave it.
        if (rule == null || rule.name == null || rule.name.length() == 0) {
            return;
        }
        AutoRule old = RuleStore.getInstance().findRuleByName(rule.name);
        // An empty or null stored id is ignored, so the new id is never overwritten with a blank
        // one.
        if (old != null && old.id != null && old.id.length() > 0) {
            rule.id = old.id;
        }
    }

    /**
     * Removes by name. A name with no stored rule is simply passed on to removeRule.
     */
    private void deleteRules(String... names) {
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            RuleStore.getInstance().removeRule(names[i]);
        }
    }

    /**
     * Saves in order and stops at the first error, returning it. Rules after a failing one are not
     * saved, but earlier ones stay saved. It returns null when all saves succeed or when no array
     * is given.
     */
    private String saveRules(AutoRule... rules) {
        if (rules == null) {
            return null;
        }
        for (int i = 0; i < rules.length; i++) {
            String err = RuleStore.getInstance().saveRule(rules[i]);
            if (err != null) {
                return err;
            }
        }
        return null;
    }

    private void refreshList() {
        rules.clear();
        rules.addAll(RuleStore.getInstance().getRules());
        adapter.notifyDataSetChanged();
        // Only one of the empty text and the list is visible at a time, chosen from the snapshot
        // size.
        boolean empty = rules.size() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void showEditDialog(final AutoRule rule) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. At a density of 2.0 this gives 32 px on each side.
        int p = (int) (16f * getResources().getDisplayMetrics().density);
        wrap.setPadding(p, p, p, p);
        TextView nameLabel = new TextView(this);
        nameLabel.setText(R.string.auto_rules_edit_name);
        wrap.addView(nameLabel);
        final EditText nameInput = new EditText(this);
        nameInput.setText(rule.name);
        nameInput.setSingleLine(true);
        wrap.addView(nameInput);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.auto_rules_edit_title)
                .setView(wrap)
                .setPositiveButton(R.string.auto_rules_save_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String name = nameInput.getText().toString().trim();
                        // A trimmed empty name only shows a toast. The builder's positive button
                        // still closes the dialog, so the user must reopen it.
                        if (name.length() == 0) {
                            Toast.makeText(AutoRulesActivity.this, "\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The rename is saved on the rule itself, so its id, triggers, conditions
                        // and actions stay.
                        rule.name = name;
                        String err = RuleStore.getInstance().saveRule(rule);
                        Toast.makeText(AutoRulesActivity.this, err == null ? "\u5df2\u4fdd\u5b58\u540d\u79f0" : err, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton(R.string.auto_rules_edit_ai, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        SharedPreferences p = getSharedPreferences("L1Setting", Context.MODE_PRIVATE);
                        // Unlike the top AI button, this passes the selected rule to the dialog.
                        new AiRuleDialog(AutoRulesActivity.this, p, rule).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        // getButton returns a button only after show(), so the neutral button is styled here. The
        // null check covers the case where no such button exists. Passing -1 to setTextColor means
        // opaque white.
        Button aiButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (aiButton != null) {
            aiButton.setBackgroundResource(R.drawable.v2_pill_accent);
            aiButton.setTextColor(-1);
        }
    }

    private void showToast(String err, String ok) {
        Toast.makeText(this, err == null ? ok : err, Toast.LENGTH_SHORT).show();
    }

    /**
     * Backs the ListView with the activity's rules snapshot. Item ids are list positions, so they
     * are not stable across refreshes.
     */
    private class RulesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rules.size();
        }

        @Override
        public Object getItem(int position) {
            return rules.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. Their text and both click listeners are set again on every
            // call, so a recycled row never acts on the rule it showed before.
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(AutoRulesActivity.this).inflate(R.layout.item_auto_rule, parent, false);
            }
            final AutoRule rule = rules.get(position);
            TextView name = (TextView) v.findViewById(R.id.txt_rule_name);
            TextView summary = (TextView) v.findViewById(R.id.txt_rule_summary);
            Button edit = (Button) v.findViewById(R.id.btn_rule_edit);
            Button delete = (Button) v.findViewById(R.id.btn_rule_delete);
            name.setText(rule.name);
            summary.setText(rule.summary());
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditDialog(rule);
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletes by id and leaves the local list alone. The row disappears only when
                    // the store notifies onRulesChanged or the activity resumes.
                    String err = RuleStore.getInstance().deleteRule(rule.id);
                    Toast.makeText(AutoRulesActivity.this, err == null ? "\u5df2\u5220\u9664" : err, Toast.LENGTH_SHORT).show();
                }
            });
            return v;
        }
    }
}
