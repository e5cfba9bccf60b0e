/*
 * Shows the address where the transfer server can be reached while the device is on Wi-Fi.
 * onCreate registers a connectivity receiver and then either starts the server or shows a
 * Wi-Fi-needed message, and the receiver makes the same choice on every connectivity change. Both
 * back paths go through a confirm dialog. Confirming finishes the activity, and its onDestroy
 * stops the shared server and unregisters the receiver.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class WiFiTransActivity extends BaseActivity {

  /**
   * The tips text stays visible. The address and network name views are shown by
   * startTransferServer and hidden by showWifiNeeded.
   */
  private TextView tipsText;
  private TextView ipAddressText;
  private TextView wifiNameText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.durec_wifi_trans);
    initTitleBar();

    tipsText = (TextView) findViewById(R.id.wifi_trans_tips);
    ipAddressText = (TextView) findViewById(R.id.wifi_trans_ipadress);
    wifiNameText = (TextView) findViewById(R.id.wifi_trans_wifiname);

    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    // The receiver is registered on the application context, so onDestroy must unregister it with
    // that same context. Because CONNECTIVITY_ACTION is sticky, the receiver can fire at once and
    // repeat the start below; this is harmless because start returns early for the same host.
    getApplicationContext().registerReceiver(wifiReceiver, filter);

    if (NetworkUtils.isWifi(getApplication())) {
      startTransferServer();
    } else {
      showWifiNeeded();
    }
    ReportUtils.reportKeyValue("wifi_transfer", "wifi_enter", null);
  }

  private void initTitleBar() {
    TextView title = ((TextView) findViewById(R.id.durec_title));
    title.setText(R.string.durec_wifi_transfer);
    findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showExitDialog();
      }
    });
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Stopping here ties the server's lifetime to this screen rather than to the process.
    TransferServer.getInstance().stop();
    getApplicationContext().unregisterReceiver(wifiReceiver);
  }

  /**
   * Back never closes the screen directly; only the dialog's confirm button calls finish.
   */
  @Override public void onBackPressed() {
    showExitDialog();
  }

  private void showExitDialog() {
    CustomDialog alert = new CustomDialog(this);
    alert.setTitleVisible(false);
    alert.setCloseVisible(false);
    View customView = LayoutInflater.from(getApplicationContext())
        .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout,null);

    ImageView emoji = (ImageView) customView.
        findViewById(R.id.emoji_icon);
    emoji.setImageResource(R.drawable.durec_emoji_smile);

    View titleView = customView.findViewById(R.id.emoji_title);
    titleView.setVisibility(View.GONE);

    TextView message = (TextView) customView.
        findViewById(R.id.emoji_message);
    // The message is formatted with the app name as its argument.
    message.setText(getString(R.string.durec_wifi_transfer_dialog_msg_new, getString(R.string.app_name)));

    alert.setCustomView(customView);
    alert.setPositiveButton(R.string.durec_common_confirm,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
          }
        });
    alert.setNegativeButton(R.string.durec_common_cancel,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    // Cancel or a touch outside only dismisses the dialog, leaving the screen and the server
    // running.
    alert.setCanceledOnTouchOutside(true);
    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
      }
    });
    alert.show();
  }

  private void startTransferServer() {
    tipsText.setText(R.string.durec_wifi_transfer_msg);

    String host = WifiNetworkInfo.getIpAddress(getApplicationContext());
    wifiNameText.setVisibility(View.VISIBLE);
    String wifiName = WifiNetworkInfo.getWifiSsid(getApplicationContext());
    wifiNameText.setText(getString(R.string.durec_wifi_transfer_name, wifiName));

    TransferServer server = TransferServer.getInstance();
    server.start(host, 18000);
    ipAddressText.setVisibility(View.VISIBLE);
    ipAddressText.setText("http://" + server.getHost() + ":" + server.getPort());
  }

  /**
   * Only updates the views; a server started earlier keeps running until onDestroy.
   */
  private void showWifiNeeded() {
    tipsText.setText(R.string.durec_wifi_transfer_wifi_needed);
    ipAddressText.setVisibility(View.GONE);
    wifiNameText.setVisibility(View.GONE);
  }

  /**
   * onReceive runs on the main thread, so it can update views directly.
   */
  private BroadcastReceiver wifiReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (NetworkUtils.isWifi(context)) {
            startTransferServer();
          } else {
            showWifiNeeded();
          }
        }
      };

  @Override public String getActivityAlias() {
    return "WIFI-Trans";
  }
}
