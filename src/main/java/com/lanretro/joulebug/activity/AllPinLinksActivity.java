package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinURL;

/**
 * Lists every link of a pin ("mPinDetailData") with the preview title and description that
 * PinDetailPage filled in. Tapping a link opens it.
 */
public class AllPinLinksActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, true, R.layout.activity_simple_list, 0);
        setTitle(R.string.links);

        Pin pin = (Pin) getIntent().getSerializableExtra("mPinDetailData");
        if (pin == null) {
            finish();
            return;
        }

        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<PinURL>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, pin.pinURLs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                PinURL pinURL = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(pinURL.linkPageTitle);
                ((TextView) row.findViewById(android.R.id.text2)).setText(pinURL.linkPageDescription);
                return row;
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> openLink(pin.pinURLs.get(position)));
    }

    /** A link without a URL has nothing to open. */
    private void openLink(PinURL pinURL) {
        if (pinURL.url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pinURL.url)));
        }
    }
}
