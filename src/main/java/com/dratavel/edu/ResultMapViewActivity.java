/*
 * Reads a list held in a static field, so setResultList must be called before the activity starts.
 * The same list drives both the rows shown and the place opened on a tap. Rows are built in list
 * order, which keeps a tapped position equal to the list index.
 */
package com.dratavel.edu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;

import java.util.ArrayList;

/**
 * Lists the places handed over by setResultList (company, address, city) in the info layout; a
 * tapped place opens in the map app at its latitude/longitude when given, else at its address.
 */
public class ResultMapViewActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String mClass = "ResultMapViewActivity";
    /**
     * Static and shared by every instance; it starts empty, so an activity opened before any
     * setResultList shows no rows.
     */
    private static ArrayList<ContactDetails> mResultList = new ArrayList<ContactDetails>();

    public static void setResultList(ArrayList<ContactDetails> list) {
        // Keeps the caller's list object itself; no copy is made.
        mResultList = list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        NoteviewActivity.setupToolbar(this, R.id.info_toolbar, "Location");
        ArrayList<String> rows = new ArrayList<String>();
        for (ContactDetails cd : mResultList) {
            rows.add(join("\n", cd.getCompany(), cd.getAddress(), cd.getCity()));
        }
        ListView lv = findViewById(R.id.info_list);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger logger = new Logger(mClass, "onItemClick");
        ContactDetails cd = mResultList.get(position);
        String geo;
        if (!StrUtils.isEmpty(cd.getLatitude()) && !StrUtils.isEmpty(cd.getLongitude())) {
            geo = "geo:" + cd.getLatitude() + "," + cd.getLongitude();
        } else {
            // Without a full position, the address is sent as a search query: address "1 Main St"
            // and city "Springfield" give "geo:0,0?q=1%20Main%20St%2C%20Springfield".
            geo = "geo:0,0?q=" + Uri.encode(join(", ", cd.getAddress(), cd.getCity()));
        }
        logger.info("Open >" + geo + "<");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)));
        } catch (Exception e) {
            logger.error("Exc: " + e.getMessage());
            Toast.makeText(this, R.string.notavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The non-empty parts joined with sep.
     */
    private static String join(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Rejected parts are dropped along with their separator, so join("\n", "Acme", "",
            // "Town") gives "Acme\nTown" with no blank line.
            if (!StrUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
