// Stand-in for the Intercom SDK's conversation screen: lists the messages that Intercom pushes brought.
package io.intercom.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class IntercomMessengerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Conversations");
        List<String> conversations = Intercom.client().conversations;
        if (conversations.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No conversations yet");
            setContentView(empty);
        } else {
            ListView list = new ListView(this);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, conversations));
            setContentView(list);
        }
    }
}
