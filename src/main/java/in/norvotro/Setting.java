/*
 * Lets the user keep a list of URLs and pick one for HomeScreen to load. Each valid typed URL is
 * added to one space-separated string stored under "urllist" through ShareData, and updateList
 * rebuilds the list from that string, newest first. Tapping an entry saves it as "durl" and closes
 * the screen. Clear all empties both keys and also closes.
 */
package in.norvotro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Setting extends AppCompatActivity implements View.OnClickListener {

    Button add, clear;
    EditText editText;
    CheckBox checkBox;
    ArrayAdapter<String> adapter;
    ListView mLst;
    ShareData shareData;
    String listdata;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        shareData = new ShareData(this);

        editText = (EditText) findViewById(R.id.txtview);
        mLst = (ListView) findViewById(R.id.lst);
        add = (Button) findViewById(R.id.add);
        clear = (Button) findViewById(R.id.clearall);

        add.setOnClickListener(this);
        clear.setOnClickListener(this);

        mLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closing here returns to HomeScreen, whose onResume loads this value because
                // loadSavedUrl was set before Setting opened.
                String data = parent.getAdapter().getItem(position).toString();
                shareData.SaveVal("durl",data);
                finish();
            }
        });

        updateList();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.add:
                String txt = editText.getText().toString();
                // Checks run in order: empty, then whitespace, then URL pattern. Rejecting
                // whitespace keeps a single entry from being split by the space separator.
                if (txt.equalsIgnoreCase("")) {
                    Toast.makeText(this, "Please Enter Url.", Toast.LENGTH_SHORT).show();
                } else if (containsWhiteSpace(txt)) {
                    Toast.makeText(this, "Remove space between text.", Toast.LENGTH_SHORT).show();
                } else if (!checkUrl(txt)) {
                    Toast.makeText(this, "Url is not Valid.", Toast.LENGTH_SHORT).show();
                } else {
                    // Saved urls are kept as one space separated string.
                    String listdata = shareData.getSharedVal("urllist");
                    if (listdata.equalsIgnoreCase("")) {
                        shareData.SaveVal("urllist", txt + " ");
                        updateList();
                    } else {
                        listdata += txt + " ";
                        shareData.SaveVal("urllist", listdata);
                        updateList();
                    }
                }
                break;
            case R.id.clearall:
                shareData.SaveVal("urllist", "");
                // Clearing durl as well makes HomeScreen load its home site the next time it reads
                // the key.
                shareData.SaveVal("durl","");
                updateList();
                finish();
                break;
        }
    }

    public boolean containsWhiteSpace(final String testCode) {
        // \s matches any whitespace, including tabs and line breaks, not only spaces.
        Pattern pattern = Pattern.compile("\\s");
        Matcher matcher = pattern.matcher(testCode);
        return matcher.find();
    }

    /**
     * Needs http or https, a host of at least two characters, a dot, and a lowercase ending of 2
     * to 6 letters. lookingAt checks only the start, so text after a valid beginning still passes.
     */
    public boolean checkUrl(String value) {
        Pattern pattern = Pattern.compile("https?:\\/\\/(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)");
        Matcher matcher = pattern.matcher(value);
        return matcher.lookingAt();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void updateList() {
        listdata = shareData.getSharedVal("urllist");
        // split drops trailing empty strings, so "a b " gives [a, b]. An empty store gives [""],
        // which shows as one blank row.
        String[] data  =  listdata.split(" ");
        // Newest url first.
        List<String> list = Arrays.asList(data);
        // asList is backed by data, so reversing it also reorders data. Example: "a b c " is shown
        // as c, b, a.
        Collections.reverse(list);
        data = list.toArray(data);
        if (mLst.getAdapter() == null) {
            adapter = new ArrayAdapter<String>(Setting.this, android.R.layout.simple_list_item_1, android.R.id.text1, data);
        } else {
            adapter = new ArrayAdapter<String>(Setting.this, android.R.layout.simple_list_item_1, android.R.id.text1, data);
        }
        mLst.setAdapter(adapter);
    }
}
