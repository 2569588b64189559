/*
 * Represents one controllable device. It stores the device's identity and its last reported
 * status, time and signal values, and draws the device's list row and schedule rows. Long-press
 * dialogs either send a command URL through DeviceConnectAsync or pass a mode number to the
 * CallBackListener. Schedules are kept in crons as eight-hex-character strings. setRaw_json fills
 * them from a "CRON" JSON array, baseScheduleView draws them and returnCron rebuilds one from a
 * row's widgets. getView must run before the device dialog buttons are used, because it sets dla.
 * getScheduleView must run before schedule rows are touched, because it sets sla.
 */
package za.co.dalveria.chcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
	/**
	 * Log tag, made from the shared application tag plus a suffix, so this class's messages can be
	 * filtered on their own.
	 */
	private String TAG = CHControl.TAG + " - Device";

	private String type;

	private int id;
	private String name;
	private CallBackListener cbl;

	/* variables needed for the generic update function */
	private String value;
	private String time;
	private double rssi = 0;
	Packet lastPacket;

	/**
	 * Drawable and colour resource ids returned by the notification getters; both can be replaced
	 * through their setters.
	 */
	private int notifyIcon = R.drawable.f_qs_icon;
	private int notifyColor = R.color.default_text_color;

	private String hex_id;
	private String icon;
	/**
	 * Held as an Integer so getPopupId can replace a null with the default popup layout.
	 */
	private Integer popupId = R.layout.fragment_widget_popup;
	private String group;
	/**
	 * Shared with the dialog buttons. Each refresh, link, unlink or off-timer action overwrites it
	 * with a new task.
	 */
	public DeviceConnectAsync dca;
	public DeviceListAdapter dla;

	private Boolean isBigNotification = false;

	private String raw_json;
	private int schd_layout = R.layout.schedule_row;

	public Device() {
		super();
	}

	public Device(int id, String hex_id, String name, String type, String group, String icon, CallBackListener cbl, String raw_json) {
		super();
		this.id = id;
		this.hex_id = hex_id;
		this.name = name;
		this.type = type;
		this.group = group;
		this.icon = icon;
		this.cbl = cbl;
		this.raw_json = raw_json;
	}

	public void updateUsingCache() {

	}

	public String getName() {
		return name;
	}

	public String getHex_id() {
		return hex_id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setHex_id(String hex_id) {
		this.hex_id = hex_id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}


	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public double getRssi() {
		return rssi;
	}

	public void setRssi(double rssi) {
		this.rssi = rssi;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Packet getLastPacket() {
		return lastPacket;
	}

	/**
	 * Falls back to the default popup layout, and stores it, whenever the field is null.
	 */
	public Integer getPopupId() {
		if (popupId == null) {
			popupId = R.layout.fragment_widget_popup;
		}
		return popupId;
	}

	public void setPopupId(int popupId) {
		this.popupId = popupId;
	}

	public CallBackListener getCallbackListener() {
		return cbl;
	}

	public void setCallbackListener(CallBackListener cbl) {
		this.cbl = cbl;
	}

	public DeviceConnectAsync getDca() {
		return dca;
	}

	public void setDca(DeviceConnectAsync dca) {
		this.dca = dca;
	}

	public DeviceListAdapter getDla() {
		return dla;
	}

	public void setDla(DeviceListAdapter dla) {
		this.dla = dla;
	}

	public String getRaw_json() {
		return raw_json;
	}

	/**
	 * Appends every element of the "CRON" array to crons and does not clear entries already there.
	 * The contains check is only a quick text test: a string that mentions CRON but has no such
	 * array, or is not valid JSON, throws JSONException. That exception is swallowed, so any
	 * entries added before it stay, and raw_json is still stored.
	 */
	public void setRaw_json(String raw_json) {
		try {
			if (raw_json != null && raw_json.contains("CRON")) {
				JSONObject ob = new JSONObject(raw_json);
				JSONArray crons = ob.getJSONArray("CRON");

				for (int i = 0; i < crons.length(); i++) {
					// Each array element is stored as its string form, which baseScheduleView
					// expects to be eight hex characters.
					putCron(crons.get(i).toString());
				}

			}
		} catch (JSONException e) {

		}

		this.raw_json = raw_json;
	}

	/**
	 * Schedule entries as eight hex characters: hours (2), minutes (2), day bitmask (2) and value
	 * (2).
	 */
	ArrayList<String> crons = new ArrayList<String>();
	/**
	 * Row positions that have already played the slide-in animation for a blank schedule, so a
	 * redrawn row does not animate again.
	 */
	ArrayList<Integer> cron_ani = new ArrayList<Integer>();

	String[] products = { "Camera", "Laptop", "Watch", "Smartphone", "Television" };

	public ArrayList<String> getCrons() {
		return crons;
	}

	public void setCron(ArrayList<String> cron) {
		this.crons = cron;
	}

	/**
	 * Returns the new count, so a caller can find the new entry at count minus one.
	 */
	public int putCron(String cron) {
		crons.add(cron);
		return this.crons.size();
	}

	public String getCron(int pos) {
		return this.crons.get(pos);
	}

	/**
	 * Removing shifts later entries down one index. Row positions stored in cron_ani are not
	 * shifted.
	 */
	public int removeCron(int pos) {
		this.crons.remove(pos);
		return this.crons.size();
	}

	public int getCronCount() {
		return crons.size();
	}

	/**
	 * lastPacket is assigned before the reads, so passing null stores null and then throws
	 * NullPointerException. The packet's type also overwrites this device's type.
	 */
	public void setLastPacket(Packet lastPacket) {
		this.lastPacket = lastPacket;
		this.value = lastPacket.getStatus();
		this.time = lastPacket.getTime();
		this.rssi = lastPacket.getRssi();
		this.type = lastPacket.getType();
	}

	/**
	 * Inflates a new row on every call; convertView is not reused. The row is filled from the
	 * device at position in the adapter's list, which need not be this object. The call also
	 * stores the adapter and its connection task here, and the dialog buttons rely on them later.
	 */
	public View getView(DeviceListAdapter dla, View convertView, ViewGroup parent, int rowInt, int position) {
		this.dla = dla;
		final ArrayList<Device> devices = dla.getDevices();
		// assign variables
		dca = dla.getDca();
		LayoutInflater inflater = (LayoutInflater) dla.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(rowInt, parent, false);

		view.setFocusable(true);

		// Registers the row for a context menu, with the adapter's activity acting as the menu
		// listener.
		dla.getActivity().registerForContextMenu(view);

		view.setOnCreateContextMenuListener(dla.getActivity());

		final Device current_device = devices.get(position);
		view = drawView(view, current_device, inflater);

		return view;
	}

	/**
	 * Stores the adapter first, because the touch listeners and the animation in baseScheduleView
	 * read its activity and context.
	 */
	public View getScheduleView(ScheduleListAdapter sla, View convertView, ViewGroup parent, int rowInt, int position) {
		this.sla = sla;
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(rowInt, parent, false);
		// The row position saved in the tag is read back by the long-press handler and by the
		// animation check in baseScheduleView.
		view.setTag(R.string.pos, position);
		view.setFocusable(true);

		view = drawScheduleView(view, crons.get(position), inflater, position);

		return view;
	}

	public View drawScheduleView(View view, String cron, LayoutInflater inflater, int pos) {

		view = baseScheduleView(view, cron, pos);

		return view;
	}

	public int getSchd_layout() {
		return schd_layout;
	}

	public void setSchd_layout(int schd_layout) {
		this.schd_layout = schd_layout;
	}

	public View drawView(View view, Device currentDevice, LayoutInflater inflater) {

		view = baseView(view, currentDevice);

		return view;
	}

	/**
	 * Returns "--" when there is no time. Otherwise the time must be a decimal count of seconds,
	 * or Long.parseLong throws NumberFormatException.
	 */
	public String getFormattedTime(Device currentDevice) {
		String time_result = "--";

		if (currentDevice.getTime() != null && currentDevice.getTime().length() > 0) {
			time_result = doFormatTime(currentDevice.getTime());
		}

		return time_result;
	}

	public String doFormatTime(String timestamp) {
		// Seconds become milliseconds, and the result is formatted in the default time zone. For
		// example, "3600" becomes 3,600,000 ms, shown in "h:mma" style such as "1:05PM".
		Date d = new Date(Long.parseLong(timestamp) * 1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("h:mma");
		return sdf.format(d);
	}

	public String getFormattedDate(Device currentDevice) {
		String time_result = "--";

		if (currentDevice.getTime() != null && currentDevice.getTime().length() > 0) {
			time_result = doFormatDate(currentDevice.getTime());
		}

		return time_result;
	}

	/**
	 * Uses the same seconds-to-milliseconds conversion as doFormatTime, but prints weekday, day,
	 * month and year.
	 */
	public String doFormatDate(String timestamp) {
		Date d = new Date(Long.parseLong(timestamp) * 1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy");
		return sdf.format(d);
	}

	public View baseView(View view, final Device currentDevice) {

		// A long press opens the device dialog. The row's context is cast to Activity, so the row
		// must be inflated from an activity.
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				longPress((Activity) v.getContext(), currentDevice, v);
				return true;
			}
		});
		TextView tv = (TextView) view.findViewById(R.id.text_hex_id_hidden);
		tv.setText(currentDevice.getHex_id());

		tv = (TextView) view.findViewById(R.id.text_name);
		tv.setText(currentDevice.getName());

		tv = (TextView) view.findViewById(R.id.rssi);
		// Signal value is printed as a double with a percent sign, for example 72.0 becomes
		// "72.0%".
		tv.setText(currentDevice.getRssi() + "%");

		tv = (TextView) view.findViewById(R.id.text_time);
		tv.setText(this.getFormattedTime(currentDevice));

		SmoothProgressBar smoothPB = (SmoothProgressBar) view.findViewById(R.id.smoothPB);
		// The progress bar starts hidden; rowPress makes it visible once a command has been sent
		// for this row.
		smoothPB.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Day bits, in the same order as the toggle buttons in day_selectors. Bit 0x01 is not a day:
	 * it holds the status checkbox state.
	 */
	public static final int[] dayArr = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02 };

	private int notify_layout;

	public static final String NOTIFY_REG = "notify_reg";
	public static final String ALERT_STATE_ON = "alert_state_on";
	public static final String ALERT_STATE_ON_2 = "alert_state_on_2";
	public static final String ALERT_STATE_OFF = "alert_state_off";
	public static final String ALERT_STATE_ABOVE = "alert_state_above";
	public static final String ALERT_STATE_ABOVE_VAL = "alert_state_above_val";
	public static final String ALERT_STATE_BELOW = "alert_state_below";
	public static final String ALERT_STATE_BELOW_VAL = "alert_state_below_val";
	public static final String ALERT_STATE_ABOVE_2 = "alert_state_above_2";
	public static final String ALERT_STATE_ABOVE_VAL_2 = "alert_state_above_val_2";
	public static final String ALERT_STATE_BELOW_2 = "alert_state_below_2";
	public static final String ALERT_STATE_BELOW_VAL_2 = "alert_state_below_val_2";

	public ScheduleListAdapter sla;

	/**
	 * Callers must pass at least eight characters, or the substring and later parse calls throw.
	 * Example: "0730C100" gives time "07:30" and days 0xC1 = 193. 193 & 0x80 and 193 & 0x40 are
	 * non-zero, so the first two buttons start on. 193 & 0x01 = 1, so the checkbox is set
	 * unchecked.
	 */
	private View baseScheduleView(View view, String cron, int pos) {
		final Device device = this;

		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Passes the position from the row tag as a string; buildSchdAlertDialog parses it
				// back to an int.
				longPressSched((Activity) v.getContext(), device, v.getTag(R.string.pos).toString());
				return true;
			}
		});

		final int pos_final = pos;

		String schd = cron;
		String hrs = schd.substring(0, 2);
		String mins = schd.substring(2, 4);
		String days = schd.substring(4, 6);

		int day_all = Integer.parseInt(days, 16);

		TextView tv = (TextView) view.findViewById(R.id.text_time);
		tv.setText(hrs + ":" + mins);

		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int mode = 0;
				// Mode 0 plus the row position tells the listener which schedule's time was
				// tapped.
				cbl.callbackDevice(device, mode, pos_final, v, null);

			}
		});

		LinearLayout day_selectors = (LinearLayout) view.findViewById(R.id.day_selectors);
		int childIndex = 0;
		for (int i = 0; i < dayArr.length; i++) {
			// Assumes day_selectors has at least seven ToggleButton children, in dayArr order.
			ToggleButton dayButton = (ToggleButton) day_selectors.getChildAt(childIndex);
			final int state = day_all & dayArr[i];
			if (state > 0) {
				dayButton.setBackgroundResource(R.drawable.button_background_click);
				dayButton.setTextColor(Color.WHITE);
				// Only bits that are set change the look and the checked state. Cleared days keep
				// whatever the layout defines.
				dayButton.toggle();
			}

			dayButton.setOnTouchListener(new View.OnTouchListener() {
				// Each button's listener holds its own copy of the on/off state and starts from
				// the parsed bit.
				int s = state;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ToggleButton b = (ToggleButton) v;

					if (event.getAction() == MotionEvent.ACTION_UP) {


						// set days
						if (s > 0) {
							s = 0;
							b.setBackgroundResource(R.drawable.button_background);
							b.setTextColor(sla.getActivity().getResources().getColor(R.color.default_text_color));
						} else {
							s = 1;
							b.setBackgroundResource(R.drawable.button_background_click);
							b.setTextColor(Color.WHITE);
						}

						cbl.callbackDelete();
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						// A cancelled touch does not toggle the button, so s and its look stay.
						if (s > 0) {
							b.setBackgroundResource(R.drawable.button_background_click);
							b.setTextColor(Color.WHITE);
						} else {
							b.setBackgroundResource(R.drawable.button_background);
							b.setTextColor(sla.getActivity().getResources().getColor(R.color.default_text_color));
						}
					} else {
						// Press and move events show the current state again, because the shared
						// button background may have changed it.
						if (s > 0) {
							b.setBackgroundResource(R.drawable.button_background_click);
							b.setTextColor(Color.WHITE);
						} else {
							b.setBackgroundResource(R.drawable.button_background);
							b.setTextColor(sla.getActivity().getResources().getColor(R.color.default_text_color));
						}
					}
					b.setTag(R.string.pos, s);
					// Returning false lets the ToggleButton handle the touch itself, so its
					// checked state, which returnCron reads, also flips.
					return false;
				}
			});
			childIndex++;
		}

		CheckBox cbx = (CheckBox) view.findViewById(R.id.chbx_status);
		// A set 0x01 bit unchecks the box. A cleared bit leaves the layout's own checked state.
		if ((day_all & 0x01) > 0) {
			cbx.setChecked(false);
		}

		cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cbl.callbackDelete();
			}
		});

		// Only the blank schedule "00000000" slides in, and only once for each row position
		// recorded in cron_ani.
		if (cron.equals("00000000")) {
			if (!cron_ani.contains(view.getTag(R.string.pos))) {
				Animation anim = AnimationUtils.loadAnimation(sla.getContext(), android.R.anim.slide_in_left);
				anim.setDuration(500);
				anim.setStartOffset(100);
				view.startAnimation(anim);
				cron_ani.add((Integer) view.getTag(R.string.pos));
			}
		}

		return view;
	}

	/**
	 * Rebuilds a schedule string from a row. The day byte starts at zero. The checkbox clears bit
	 * 0x01 when checked and sets it when unchecked, which is the reverse of the parse in
	 * baseScheduleView. Example: box checked, buttons 1 and 3 on, time "07:30" gives 0x80 | 0x20 =
	 * 0xA0. The result is "0730a000", with lowercase hex, which parseInt with radix 16 still
	 * reads.
	 */
	public String returnCron(RelativeLayout parent) {
		String schd = "00000000";
		String hrs = schd.substring(0, 2);
		String mins = schd.substring(2, 4);
		String days = schd.substring(4, 6);
		String status = schd.substring(6, 8);

		int dayHex = Integer.parseInt(days, 16);

		CheckBox cb = (CheckBox) parent.findViewById(R.id.chbx_status);
		if (cb.isChecked()) {
			dayHex &= ~0x01;
		} else {
			dayHex |= 0x01;
		}

		TextView tv = (TextView) parent.findViewById(R.id.text_time);
		// The time text must contain a colon, or reading timeArr[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] timeArr = ((String) tv.getText()).split(":");
		hrs = timeArr[0];
		mins = timeArr[1];

		LinearLayout day_selectors = (LinearLayout) parent.findViewById(R.id.day_selectors);
		for (int i = 0; i < dayArr.length; i++) {
			ToggleButton dayButton = (ToggleButton) day_selectors.getChildAt(i);
			if (dayButton.isChecked()) {
				dayHex |= dayArr[i];
			} else {
				dayHex &= ~dayArr[i];
			}
		}

		// toHexString gives no leading zero, so a day byte of 0x01 becomes "1" and is padded to
		// "01".
		days = Integer.toHexString(dayHex);
		if (days.length() == 1) {
			days = "0" + days;
		}

		String val = getSchdVal(parent);
		if (val.length() == 1) {
			val = "0" + val;
		}

		return hrs + mins + days + val;

	}

	public String getSchdVal(RelativeLayout parent) {
		// Default value field, always "00", for devices whose schedule holds no value.
		return "00";
	}

	public void longPress(Activity a, Device d, View anchor) {
		View v = LayoutInflater.from(a).inflate(R.layout.default_longpress, null);
		// Tags the dialog view with the device's hex id.
		v.setTag(d.getHex_id());

		showDialog(v, a, d, anchor);
	}

	@SuppressLint("InflateParams")
	public void longPressSched(Activity a, Device d, String pos) {
		View v = LayoutInflater.from(a).inflate(R.layout.default_schd_longpress, null);
		v.setTag(d.getHex_id());

		showSchdDialog(v, a, d, pos);
	}

	/**
	 * Only the device_state text, the edit button and the fetch_state view are looked up without a
	 * null check, so every longpress layout must contain the edit button and the device_state
	 * text. The other buttons are wired only if the inflated layout has them. Command buttons send
	 * a URL built from feeder_tx_url, the feeder id, the hex id and an option, mark the row busy,
	 * and close the dialog. Other buttons pass a mode to callbackEdit: 0 edit, 1 schedule, 2
	 * notify, 3 geyser schedule.
	 */
	private AlertDialog buildAlertDialog(View v, final Activity a, final Device d, final View anchor) {
		TextView tv = (TextView) v.findViewById(R.id.device_state);
		tv.setText(d.getName());

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(a);
		alertDialogBuilder.setView(v);

		// The positive button has no listener, so pressing it only closes the dialog.
		alertDialogBuilder.setCancelable(true).setPositiveButton("Continue", null);

		Button b = (Button) v.findViewById(R.id.edit_device_button);
		b.setOnTouchListener(initButtonTouch());

		final AlertDialog ad = alertDialogBuilder.create();

		ImageView refresh = (ImageView) v.findViewById(R.id.fetch_state);
		if (refresh != null) {
			refresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the feeder from dla, which getView must already have set.
					Feeder f = dla.getFeeder();
					dca = new DeviceConnectAsync(a, f);
					dca.setListener(CHControl.cbl);
					String url = a.getString(R.string.feeder_tx_url) + "?f=" + f.getId() + "&id=" + d.getHex_id() + "&option=status";
					// The task receives the URL and the device's hex id as its two arguments.
					dca.execute(new String[] { url, d.getHex_id() });
					// Shows the progress bar on the row that was long-pressed; the dialog's own
					// view is not used.
					rowPress(anchor);
					ad.dismiss();
				}
			});
		}

		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cbl.callbackEdit(d, ad, 0);
			}
		});

		// Schedule Device button found
		View btn = v.findViewById(R.id.schd_device_button);
		if (btn != null) {
			b = (Button) btn;
			b.setOnTouchListener(initButtonTouch());

			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cbl.callbackEdit(d, ad, 1);
				}
			});
		}

		btn = v.findViewById(R.id.link_device_button);
		if (btn != null) {
			b = (Button) btn;
			b.setOnTouchListener(initButtonTouch());
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Feeder f = dla.getFeeder();
					dca = new DeviceConnectAsync(a, f);
					dca.setListener(CHControl.cbl);
					String url = a.getString(R.string.feeder_tx_url) + "?f=" + f.getId() + "&id=" + d.getHex_id() + "&option=linkmode";
					dca.execute(new String[] { url, d.getHex_id() });
					rowPress(anchor);
					ad.dismiss();
				}
			});
		}

		btn = v.findViewById(R.id.delink);
		if (btn != null) {
			b = (Button) btn;
			b.setOnTouchListener(initButtonTouch());
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unlinking asks for confirmation first. The request is sent only from the
					// Confirm button, while Cancel closes just the prompt.
					AlertDialog.Builder builder = buildUnlinkComfirmPopup(v.getContext());
					builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Feeder f = dla.getFeeder();
							dca = new DeviceConnectAsync(a, f);
							dca.setListener(CHControl.cbl);
							String url = a.getString(R.string.feeder_tx_url) + "?f=" + f.getId() + "&id=" + d.getHex_id() + "&option=unlinkall";
							dca.execute(new String[] { url, d.getHex_id() });
							rowPress(anchor);
							ad.dismiss();
						}
					});
					builder.show();
				}
			});
		}

		btn = v.findViewById(R.id.offtime_button);
		if (btn != null) {
			b = (Button) btn;
			b.setOnTouchListener(initButtonTouch());
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View popup = LayoutInflater.from(a).inflate(R.layout.offtimer_dialog, null);
					final EditText et = (EditText) popup.findViewById(R.id.custom_off);
					final ListView lv = (ListView) popup.findViewById(R.id.value_listview);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
							// List positions 0 to 8 fill in preset minute values; any other
							// position leaves the field unchanged.
							switch (position) {
							case 0:
								et.setText("1");
								break;
							case 1:
								et.setText("5");
								break;
							case 2:
								et.setText("10");
								break;
							case 3:
								et.setText("15");
								break;
							case 4:
								et.setText("30");
								break;
							case 5:
								et.setText("60");
								break;
							case 6:
								et.setText("180");
								break;
							case 7:
								et.setText("360");
								break;
							case 8:
								et.setText("720");
								break;
							}
						}

					});
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(a);
					alertDialogBuilder.setView(popup);
					alertDialogBuilder.setCancelable(true).setPositiveButton("Set off timer", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (et.length() == 0) {
								// The user did not input a time, cancel the off timer
								ad.dismiss();
								Snackbar mySnackbar = Snackbar.make(a.findViewById(android.R.id.content), "No time given for off timer, cancelled", Snackbar.LENGTH_LONG);
								mySnackbar.show();
							} else {
								// Check if valid time has been input

								int offtime;
								try {
									// Minutes are converted to whole seconds, with the fraction
									// cut off. Example: "1.5" gives 90, while "0.01" gives 0.6,
									// which becomes 0 and is rejected below.
									offtime = (int) (Double.parseDouble(et.getText().toString()) * 60);
								} catch (NumberFormatException e) {
									// A lone sign or point is no time.
									offtime = 0;
								}
								if (offtime < 1) {
									// The time converted into less than one second, or was no number, invalid input
									ad.dismiss();
									Snackbar mySnackbar = Snackbar.make(a.findViewById(android.R.id.content), "Error, cannot set a negative off timer, cancelled", Snackbar.LENGTH_LONG);
									mySnackbar.show();
								} else {
									// The seconds are sent as hex, zero-padded to at least four
									// characters. Example: 90 becomes "5a" and then "005a".
									// Padding only lengthens, so more than 65535 seconds, about
									// 1092 minutes, gives five or more digits.
									String offT = Integer.toHexString(offtime);

									while (offT.length() < 4) {
										offT = "0" + offT;
									}
									Log.d(TAG, "OffTime Value: " + offT);

									// Dismisses the outer device dialog; the off-timer dialog
									// closes itself when its button is pressed.
									ad.dismiss();
									Snackbar mySnackbar = Snackbar.make(a.findViewById(android.R.id.content), "Off timer has been set!", Snackbar.LENGTH_LONG);
									mySnackbar.show();

									dca = new DeviceConnectAsync(a, dla.getFeeder());
									String url = a.getString(R.string.feeder_tx_url) + "?f=" + dla.getFeeder().getId() + "&id=" + d.getHex_id() + "&option=offtimer&offT=" + offT;
									dca.execute(new String[] { url, d.getHex_id() });
								}

							}
						}
					}).setNegativeButton("Cancel", null);
					alertDialogBuilder.show();
				}
			});
		}

		btn = v.findViewById(R.id.device_notify_button);
		if (btn != null) {
			b = (Button) btn;
			b.setOnTouchListener(initButtonTouch());

			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					cbl.callbackEdit(d, ad, 2);
				}
			});
		}

		btn = v.findViewById(R.id.schd_geyser_device_button);
		if (btn != null) {
			b = (Button) btn;
			b.setOnTouchListener(initButtonTouch());

			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					cbl.callbackEdit(d, ad, 3);
				}
			});
		}

		return ad;
	}

	/**
	 * Both buttons are looked up without null checks, so the schedule longpress layout must
	 * contain both.
	 */
	private AlertDialog buildSchdAlertDialog(View v, final Activity a, final Device d, final String pos) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(a);
		alertDialogBuilder.setView(v);

		alertDialogBuilder.setCancelable(true).setPositiveButton("Continue", null);

		Button b = (Button) v.findViewById(R.id.schd_clone_button);
		b.setOnTouchListener(initButtonTouch());

		final AlertDialog ad = alertDialogBuilder.create();

		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row position is passed as the mode argument, so the listener receives the
				// index of the schedule to clone.
				cbl.callbackEdit(d, ad, Integer.parseInt(pos));
				ad.dismiss();
			}
		});

		Button b1 = (Button) v.findViewById(R.id.delete_schd_button);
		b1.setOnTouchListener(initButtonTouch());

		b1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands the position to the generic callback, which the delete button uses to
				// remove that schedule.
				cbl.callback(Integer.parseInt(pos));
				ad.dismiss();
			}
		});

		return ad;
	}

	/**
	 * Returns an unshown builder so the caller can add its own Confirm action before showing it.
	 */
	public AlertDialog.Builder buildUnlinkComfirmPopup(Context c) {
		View promptsView = LayoutInflater.from(c).inflate(R.layout.unlink_prompt, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return alertDialogBuilder;
	}

	protected void showDialog(View v, Activity a, Device d, View anchor) {
		final AlertDialog ad = buildAlertDialog(v, a, d, anchor);
		ad.show();
	}

	protected void showSchdDialog(View v, Activity a, Device d, String pos) {
		final AlertDialog ad = buildSchdAlertDialog(v, a, d, pos);
		ad.show();
	}

	/**
	 * v must contain a smoothPB view, or findViewById returns null and setVisibility throws.
	 */
	public void rowPress(View v) {
		ProgressBar smoothPB = (ProgressBar) v.findViewById(R.id.smoothPB);
		smoothPB.setVisibility(View.VISIBLE);
	}

	public void updatePopupView(View v) {
		TextView tv = (TextView) v.findViewById(R.id.device_state);
		tv.setText(v.getResources().getString(R.string.device_state_unknown));
	}

	/**
	 * Does nothing here; the JSON is ignored.
	 */
	public void buildCron(JSONObject jsonObj) {

	}

	// Used to change background colour of icon in the device list
	// Takes in the relative layout and colour
	public void changeIconColor(RelativeLayout rl, int color) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.OVAL);
		gd.setColor(color);
		rl.setBackgroundDrawable(gd);
	}

	// Changes background colour of icon with the given border colour
	public void changeIconColor(RelativeLayout rl, int color, int strokeColor) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.OVAL);
		gd.setColor(color);
		gd.setStroke(1, strokeColor);
		rl.setBackgroundDrawable(gd);
	}

	/**
	 * Shows the pressed background while a touch is down or moving and restores the normal one on
	 * release or cancel. Returning false lets the button's click listener still run.
	 */
	public View.OnTouchListener initButtonTouch() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.button_background);
				} else {
					v.setBackgroundResource(R.drawable.button_background_click);
				}
				return false;
			}
		};
	}

	public int getNotify_layout() {
		return notify_layout;
	}

	/**
	 * Notification hooks with fixed results here. Setup does nothing, reading returns an empty
	 * JSON object, the value is the current status, and shouldNotify is always false.
	 */
	public void initNotifyView(View wrapperView, JSONObject notifyJSON) {

	}

	public JSONObject readNotifyView(View wrapperView) {
		return new JSONObject();
	}

	public String getNotifyValue(JSONObject notifyJSON) {
		return getValue();
	}

	public Boolean shouldNotify(JSONObject notifyJSON) {
		return false;
	}

	public Boolean getIsBigNotification() {
		return isBigNotification;
	}

	public void setIsBigNotification(Boolean isBigNotification) {
		this.isBigNotification = isBigNotification;
	}

	public int getNotifyIcon() {
		return notifyIcon;
	}

	public void setNotifyIcon(int notifyIcon) {
		this.notifyIcon = notifyIcon;
	}

	public int getNotifyColor() {
		return notifyColor;
	}

	public void setNotifyColor(int notifyColor) {
		this.notifyColor = notifyColor;
	}
}
