/*
 * Every direct child of delaylayout gets the same listener, and the tag of the pressed child, as
 * text, becomes the answer; a child's tag is what sets its delay, so each child needs one.
 */
package com.example.magnifying;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * Picks the delay of the timer photo. Returns result code 6 with the seconds as a string in the
 * extra "resultvalue".
 */
public class Delayphoto extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delayphoto);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The tag text is passed on unparsed, e.g. a tag of 5 comes back as "5".
                data.putExtra("resultvalue", v.getTag().toString());
                setResult(6, data);
                finish();
            }
        };
        ViewGroup buttons = (ViewGroup) findViewById(R.id.delaylayout);
        for (int i = 0; i < buttons.getChildCount(); i++)
            buttons.getChildAt(i).setOnClickListener(listener);
    }
}
