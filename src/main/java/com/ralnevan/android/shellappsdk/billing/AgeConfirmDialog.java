/*
 * Shows a modal list dialog for choosing an age band, then reports either the matching
 * purchase-limit level or a cancellation to the caller's listener. Each call to show builds a new
 * list and dialog. The click handler dismisses that dialog before it reports, and tapping outside
 * the dialog does not close it.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AgeConfirmDialog {
    /**
     * Row text by position: index i pairs with purchaseLimitLevels[i], so both arrays must keep
     * the same length and order.
     */
    private static final String[] ageLabels = {
            "15歳以下 月5,000円まで",
            "16〜17歳 月10,000円まで",
            "18歳以上 制限なし",
    };
    /**
     * The lowest age band gets HIGH and the adult band gets NONE; for example, tapping position 1
     * yields LOW.
     */
    private static final UserPurchaseLimitLevel[] purchaseLimitLevels = {
            UserPurchaseLimitLevel.HIGH,
            UserPurchaseLimitLevel.LOW,
            UserPurchaseLimitLevel.NONE,
    };

    private AlertDialog dialog;

    public interface AgeSelectionListener {
        void onCancel();
        void onLevelSelected(UserPurchaseLimitLevel level);
    }

    public void show(final Activity context, final AgeSelectionListener listener) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, ageLabels);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dismiss() does not fire the cancel listener, so a selection reports only
                // onLevelSelected and not onCancel.
                dialog.dismiss();

                UserPurchaseLimitLevel level = purchaseLimitLevels[position];
                listener.onLevelSelected(level);
            }
        });

        dialog = new AlertDialog.Builder(context)
                .setTitle("年齢確認")
                .setMessage("年齢によって買える金額が決まっています。あなたの年齢を選んでください。")
                .setView(listView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.onCancel();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
