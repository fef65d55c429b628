/*
 * Sets a content view on creation and fills the options menu, both from resource IDs in the R
 * class of com.jalvirix.wscam.
 */
package com.mm.android.dhproxy.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.jalvirix.wscam.R;

public class MainActivity extends Activity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.bool.abc_action_bar_embed_tabs);
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.id.ALT, menu);
    return true;
  }
}
