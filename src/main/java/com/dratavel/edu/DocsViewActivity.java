/*
 * Lists the documents held in StartActivity.gDocs, fetches a tapped one through NetworkController
 * when it is not cached yet, and opens it in MuPDFActivity or, for HTML, in NoteviewActivity.
 * onCreate colours the toolbar and status bar from StartActivity.gAD when present and binds
 * EfficientAdapter, which reads gDocs directly, so list rows and the click handler share the same
 * position index. A tap marks the doc viewed, then either opens the cached copy or calls getDoc,
 * whose GET reply comes back in onResult; that takes the file name from the reply's pdf or html
 * field and opens it. The logout menu stores "false" for autologin and starts V2MenuViewActivity.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Doc;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.utils.DU;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public class DocsViewActivity extends AppCompatActivity
    implements
    AdapterView.OnItemClickListener,
    Callback,
    DialogInterface.OnCancelListener,
    NetworkController.ResultListener
{
    /**
     * Tag passed as the class name to every Logger in this activity.
     */
    private static final String mClass      = "DocsViewActivity";

    private EfficientAdapter mEA;

    /**
     * Shared cache singleton; onItemClick asks it whether a doc is already stored and showDoc asks
     * it for the file's full path.
     */
    MoCache mCache = MoCache.getInstance();

    /**
     * Static because the static nested EfficientAdapter reads them; onCreate overwrites them, so
     * they hold the values of the most recently created instance.
     */
    private static int mBackground;
    private static int mRowBackground;
    /**
     * Toolbar and status bar colours, defaulted in onCreate and replaced by the app data's navbar
     * colours when StartActivity.gAD exists.
     */
    private int mNavbarBG;
    private int mNavbarFG;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger = new Logger(mClass, "onCreateOptionsMenu");

        logger.info("inflating --- ");
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.logout, menu);

        return true;
    }

    /**
     * The positive button stores "false" under autologin for the current app code, then opens the
     * menu screen; cancel only logs.
     */
    private void confirmLogout() {
        final Logger logger = new Logger(mClass, "confirmLogout");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        String msg      = getString(R.string.logoutaccess365summary);
        String title    = getString(R.string.logoutaccess365);

        builder.setTitle(title);
        builder.setMessage(msg);
        // Set up the buttons

        builder.setPositiveButton(R.string.logoutbutton,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logger.info("Logout clicked");
                    StartActivity.setDataForAC(StartActivity.gAppCode, "false", "autologin", "LV.onRes");

                    showMenu();
                }
            }
        );
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logger.info("Cancel clicked");
            }
        });
        builder.show();
    }

    /**
     * Only the logout item is handled here; any other id is logged and passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger logger = new Logger(mClass, "OnOptionsItemsSelected");

        logger.info("Clicked");
        int id = item.getItemId();

        if (id == R.id.logout) {
            confirmLogout();
            return true;
        }

        logger.warn("Unhandled Menu option: " + id);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults used when StartActivity.gAD is null; mBackground stays transparent even when
        // gAD is present.
        mNavbarBG       = Color.LTGRAY;
        mNavbarFG       = Color.BLACK;
        mRowBackground  = Color.WHITE;
        mBackground     = Color.TRANSPARENT;

        if(StartActivity.gAD != null) {
            mNavbarBG = StartActivity.gAD.getNavBarColour();
            mNavbarFG = StartActivity.gAD.getNavBarTextColour();
            mRowBackground = StartActivity.gAD.getMenuButtonBackgroundColourInt();
        }

        Logger logger = new Logger(mClass, "onCreate");


        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.docs);

        Toolbar toolbar = (Toolbar)findViewById(R.id.docstoolbar);

        Window window = this.getWindow();

        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mNavbarBG);
        }

        toolbar.setTitleTextColor(mNavbarFG);

        StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);

        toolbar.setTitleTextColor(mNavbarFG);

        toolbar.setBackgroundColor(mNavbarBG);
        // The title ends with the stored "docslogin" value.
        toolbar.setTitle("Correspondence - " + Data.getString("docslogin"));

        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Set after setSupportActionBar so this is the listener left on the toolbar; the back
        // arrow then runs onBackPressed, which also opens the menu.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Without a doc list the adapter is never bound, so the screen shows only the toolbar and
        // the layout's default labels.
        if (StartActivity.gDocs == null) {
            logger.error("Null Intent Context");
            return;
        }
        int noDocs = 0;

        logger.info("No of Docs " + StartActivity.gDocs.size());

        ListView lv = (ListView)findViewById(R.id.docs_lv_results);
        if (lv == null) {
            logger.error("lv is null");
            return;
        }

        if(StartActivity.gDocs != null) {
            noDocs = StartActivity.gDocs.size();
        }

        // With three docs the label reads "3 secure items are available at this time:".
        TextView lbl = (TextView)findViewById(R.id.docs_numberof);

        if(lbl != null) {
            lbl.setText(noDocs + " secure items are available at this time:");
        }

        if(StartActivity.gAD != null) {
            lbl = (TextView) findViewById(R.id.docs_lbl_disclaimer);

            if (lbl != null) {
                lbl.setText(StartActivity.gAD.getDisclaimer());
            }
        }

        // Created only after the early returns above, so mEA stays null when one of them fires;
        // onItemClick checks for that.
        mEA = new EfficientAdapter(this);
        lv.setAdapter(mEA);

        lv.setOnItemClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Logger logger = new Logger(mClass, "onBackPressed");
        logger.info("Back called - go to menu");

        showMenu();
    }

    @Override
    public void onResume() {
        // Calls StartActivity.workFinished on every return to the foreground, as onCancel also
        // does.
        StartActivity.workFinished();
        super.onResume();
    }


    /**
     * The position indexes StartActivity.gDocs directly, which matches the rows because the
     * adapter's count is that list's size. Both branches fetch uncached docs through getDoc and
     * open them later from onResult; a cached path ending in ".html" goes to noteView, any other
     * cached path to showDoc. For example, a cached "letter.html" opens in NoteviewActivity, while
     * an uncached "report.pdf" first triggers a GET.
     */
    public void onItemClick(AdapterView<?> parent,
                            final View v,
                            int position,
                            long id) {
        Logger logger = new Logger(mClass, "onItemClick");

        Doc doc = StartActivity.gDocs.get(position);
        logger.info(position +  " >" + doc.getDocTitle() + "< FN >" + doc.getDocPath() + "<");

        // The "viewed" marker is set only on the local Doc object and only once; getView reads it
        // to swap the closed message icon for the open one.
        if(doc.getDateLastView() == null) {
            doc.setDateLastView("viewed");

            logger.info("Mark doc " + doc.getDocTitle() + " as viewed");

            if(mEA != null) {
                mEA.notifyDataSetChanged();
            }
        }
        if (doc.getDocPath().endsWith(".html")) {
            logger.info("Html >" + doc.getDocPath() + "<");

            if(!mCache.docExists(StartActivity.gAppCode, doc.getDocPath())) {
                getDoc(doc);
            } else {
                logger.info(">" + doc.getDocPath() + "< is in cache");

                noteView(doc.getDocPath(), doc.getDocTitle());
            }
        } else {
            if (!mCache.docExists(StartActivity.gAppCode, doc.getDocPath())) {
                getDoc(doc);
            } else {
                logger.info(">" + doc.getDocPath() + "< is in cache");
                showDoc(doc.getDocPath(), doc.getDocTitle());
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger logger = new Logger(mClass, "onCancel");

        logger.info("called");

        StartActivity.workFinished();
        finish();
    }

    /**
     * Part of the Callback interface; this screen expects no such events and only logs them.
     */
    public void eventReceived(int eventCode, final String reference, final String title) {
        Logger logger = new Logger(mClass, "eventReceived");
        logger.warn("Unexpected event " + eventCode + " ref >" + reference + "< Title >" + title + "<");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        Logger logger = new Logger(mClass, "onStop");
        logger.warn("++++++ STOPPED ++++++");
    }



    /**
     * requestCode is only logged, so any reply is treated as a document fetch. On failure the HTTP
     * status is read from the error, staying 0 when there is no network response; 401 shows a
     * password toast, any other failure a login toast. On success the file name comes from the
     * reply, and the progress dialog is dismissed at the end unless the 401 branch has already
     * returned.
     */
    @Override
    public void onResult(
        int requestCode,
        boolean successStatus,
        JSONObject response,
        VolleyError error,
        ProgressDialog progress)
    {
        Logger logger = new Logger(mClass, "onResult");

        String json = null;
        String fn   = null;

        if(response != null) {
            json = response.toString();
        }

        if((successStatus == false)) {
            int code = 0;

            if(error != null) {
                if(error.networkResponse != null) {
                    code = error.networkResponse.statusCode;
                }
            }

            logger.info("StatusCode " + code);

            // This branch returns early, so it dismisses the progress dialog itself rather than
            // reaching the shared dismissal at the end.
            if(code == 401) {
                logger.error("Password incorrect");

                Toast toast = Toast.makeText(
                    this,
                    "The password is incorrect. Please re-enter.",
                    Toast.LENGTH_LONG);

                toast.show();

                if(progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                return;
            }

            logger.error("Error for ReqCode " + requestCode + " success " + successStatus + " json >" + json + "<");

            Toast toast = Toast.makeText(this, "Unrecognised or disabled login / password, please correct as necessary and again", Toast.LENGTH_LONG);

            toast.show();
        }

        // After a failure this block is skipped and control falls through to the dismissal below.
        if((successStatus == true) && (response != null)) {
            try {
                // optString yields an empty string for a missing key, so a reply without "pdf"
                // falls back to "html"; with neither, fn ends up empty.
                fn = response.optString("pdf");

                if((fn == null) || (fn.trim().isEmpty())) {
                    fn = response.optString("html");
                }
            } catch (Exception exc) {
                logger.error("Exc " + exc.getMessage());
            }

            try {
                logger.info("FN >" + fn + "<");

                // "a.pdf" and "b.png" both open in the PDF viewer with the name as title; anything
                // else, such as "n.html" or an empty name, goes to noteView titled
                // "Correspondence".
                if ((fn != null) && (fn.endsWith(".pdf"))) {
                    showDoc(fn, fn);
                } else if((fn!= null) && (fn.endsWith(".png"))) {
                    logger.info("PNG >" + fn + "<");

                    showDoc(fn, fn);
                } else {
                    noteView(fn, "Correspondence");
                }
            } catch (Exception exc) {
                logger.error("Exc " + exc.getMessage());
            }
        }
        // Checked because a dialog that is no longer showing needs no dismissal.
        if(progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Builds an HTTP Basic header whose user part is appCode/login/studentId and whose password
     * part is handsetId/versionCode, split by the colon. For example, app code "A", login
     * "vs-abc", student "7", handset "H" and version 12 give "A/vs-abc/7:H/12", which is Base64
     * encoded after "Basic ". The version stays 0 if the package lookup fails, and NO_WRAP keeps
     * the value on one header line.
     */
    private String getBasicAuth(String docLogin, String studentId) {
        Logger logger = new Logger(mClass, "getBasicAuth");

        int version = 0;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            if (pinfo != null) {
                version = pinfo.versionCode;
            }
        } catch (Exception exc) {
            logger.error("INfo Exc: " + exc.getMessage());
        }

        String auth     = StartActivity.gAppCode + "/" + docLogin + "/" + studentId + ":" + StartActivity.gHandsetId + "/" + version;
        String encoded  = null;

        try {
            encoded = Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception exc) {
            logger.error("Encode Exc: " + exc.getMessage());
        }

        return "Basic " + encoded;
    }

    /**
     * The login comes from StartActivity.gDocLogin, else from stored "docslogin"; when both are
     * null no request is sent. Numeric ids are turned into text with + "" so they can go into the
     * header map, and the document is identified only by headers, since no body is sent. Passing
     * this activity as listener routes the reply to onResult.
     */
    private void getDoc(Doc doc) {
        Logger logger = new Logger(mClass, "getDoc");

        logger.info("Get doc " + doc.getDocId() + " title >" + doc.getDocTitle() + "<");

        String famId    = doc.getFamilyId() + "";
        String studId   = doc.getStudentId() + "";
        String docId    = doc.getDocId() + "";

        HashMap<String, String> postHdrs = new HashMap<>();

        String basic = null;

        String docLogin = null;

        if (StartActivity.gDocLogin != null) {
            docLogin = StartActivity.gDocLogin;
        } else {
            docLogin = Data.getString("docslogin");
        }

        if (docLogin == null) {
            logger.error("LoginName is null");
            return;
        }

        // The login sent is the trimmed doc login with a "vs-" prefix, e.g. " abc " becomes
        // "vs-abc".
        String loginname = "vs-" + docLogin.trim();

        logger.info("DocLogin >" + loginname + "< DocId " + docId + " HID " + famId);

        basic = getBasicAuth(loginname, studId);

        postHdrs.put("Authorization", basic);
        postHdrs.put("docid", docId);
        postHdrs.put("docpath", doc.getDocPath());
        postHdrs.put("householdid", famId);
        postHdrs.put("studentid", studId);

        // request code 4 fetches a document
        NetworkController.getInstance().connect(
            this,
            4,
            Request.Method.GET,
            postHdrs,
            null,
            this);
    }

    /**
     * Any failure to start the menu activity is logged and swallowed, so callers carry on.
     */
    private void showMenu() {
        Logger logger = new Logger(mClass, "showMenu");

        try {
            Intent intent = new Intent();
            intent.setClass(this, V2MenuViewActivity.class);
            startActivity(intent);
        } catch (Exception exc) {
            logger.error("Exc; " + exc.getMessage());
        }
    }

    /**
     * Resolves the name through the cache, checking the cache before anything else, and hands the
     * resulting path and the title to NoteviewActivity as the "uri" and "name" extras.
     */
    public void noteView(String fn, String title) {
        Logger logger = new Logger(mClass, "urlView");

        MoCache cache = MoCache.getInstance();
        String path = cache.getFileAsString(StartActivity.gAppCode, fn, SearchOrder.CHECKCACHEFIRST);

        logger.info("Html >" + path + "< Title >" + title + "<");

        Intent intent = new Intent();
        intent.setClass(this, NoteviewActivity.class);
        intent.putExtra("uri", path);
        intent.putExtra("name", title);
        startActivity(intent);
    }

    /**
     * The cache's full path is parsed into a Uri and sent as ACTION_VIEW data to MuPDFActivity;
     * any exception, including a failed path lookup, is only logged.
     */
    private void showDoc(String fn, String title) {
        Logger logger = new Logger(mClass, "showDoc");

        try {
            String ref = mCache.getFQCachePath(StartActivity.gAppCode, fn);
            logger.info("ref >" + ref + "<");

            Uri uri = Uri.parse(ref);

            Intent intent = new Intent();
            intent.setClass(this, MuPDFActivity.class);
            intent.putExtra("title", title);

            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch(Exception exc) {
            logger.error("Exc: " + exc.getMessage() + " file >" + fn + "<");
            DU.logExc("Exc ", exc, 16);
        }
    }

    /**
     * Static, so it reaches docs through StartActivity.gDocs and row colours through the
     * activity's static fields rather than an activity instance.
     */
    private static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            int count = 0;

            if(StartActivity.gDocs != null) {
                count = StartActivity.gDocs.size();
            }

            return count;
        }

        /**
         * Returns the position itself, not the Doc; callers read the Doc from StartActivity.gDocs.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Without StartActivity.gAD the title is white and the style is 24, which is neither 1 nor
         * 2, so the row background is not set by this method.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            int navBarColour;
            int style;

            if(StartActivity.gAD != null) {
                navBarColour = StartActivity.gAD.getNavBarColour();
                style = StartActivity.gAD.getAppStyle();
            } else {
                navBarColour = Color.WHITE;
                style = 24;
            }

            // Only new rows are inflated and their child views looked up; recycled rows reuse the
            // holder stored in the tag, so the text colours and fonts set here apply once per
            // inflated row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lv_docs_rs, null);

                viewHolder = new ViewHolder();
                viewHolder.doctext = (TextView)convertView.findViewById(R.id.doc_detail);
                viewHolder.doctitle = (TextView)convertView.findViewById(R.id.doc_title);
                viewHolder.docType = (ImageView)convertView.findViewById(R.id.iv_doc_type);

                viewHolder.doctext.setTextColor(Color.BLACK);
                StartActivity.setDefaultFont(viewHolder.doctext);

                StartActivity.setDefaultFont(viewHolder.doctitle);
                viewHolder.doctitle.setTextColor(navBarColour);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // only app styles 1 and 2 colour the rows
            if(
                (style == 1) ||
                    (style == 2)

                ) {
                // Without separator lines rows alternate: even positions get mBackground, odd ones
                // mRowBackground, so position 3 gets the row colour; with separator lines every
                // row gets mBackground.
                if (StartActivity.gShowChoiceSeparatorLine == false) {
                    if (pos % 2 == 0) {
                        convertView.setBackgroundColor(mBackground);
                    } else {
                        convertView.setBackgroundColor(mRowBackground);
                    }
                } else {
                    convertView.setBackgroundColor(mBackground);
                }
            }

            Doc doc = StartActivity.gDocs.get(pos);

            String title = doc.getDocTitle();

            // The detail text is "date - student name", trimmed, so a blank student name gives
            // "date -".
            String data = doc.getDocDate() + " - " + doc.getStudentName();

            if(doc != null) {
                // Type 1 docs show a closed message icon until dateLastView holds a non-empty
                // value, then an open one; every other type shows the document icon.
                if (doc.getDocType() == 1) {
                    if ((doc.getDateLastView() == null) || (doc.getDateLastView().isEmpty() == true)) {
                        viewHolder.docType.setImageResource(R.drawable.fdmsgclose64);
                    } else {
                        viewHolder.docType.setImageResource(R.drawable.fdmsgopen64);
                    }
                } else {
                    viewHolder.docType.setImageResource(R.drawable.fddocument64);
                }
            }

            viewHolder.doctitle.setText(title);
            viewHolder.doctext.setText(data.trim());

            return convertView;
        }

        /**
         * Holds the three child views of a row so recycled rows skip repeated findViewById calls.
         */
        static class ViewHolder {
            TextView doctitle;
            TextView doctext;
            ImageView docType;
        }
    }

    @Override
    public void addMenuProvider(MenuProvider menuProvider, LifecycleOwner lifecycleOwner, Lifecycle.State state) {

    }
}
