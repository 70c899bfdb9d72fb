/*
 * A list adapter that shows one row per person in the current lecture, each with a toggle for
 * presence. Each row's map supplies an "id" that is looked up in the local Person table, and the
 * lecture held by GlobalContents supplies that person's enrollment, which holds the code shown and
 * the present flag. Flipping the toggle writes "1" or "0" into the enrollment and then sends it to
 * the server through SetPresence, which shows a toast if the request fails or the server answers
 * with a code other than 200.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Response;

public class PresenceAdapter extends BaseAdapter {
	/**
	 * One map per row; only its "id" entry is read, and it is parsed as an integer person ID.
	 */
	public ArrayList<HashMap<String, String>> data;
	private Activity activity;
	private LayoutInflater inflater = null;
	private GlobalContents globalContents;
	
	private DatabaseHelper dh = null;

	/**
	 * Stays null if the database helper throws while handing out the DAO.
	 */
	private Dao<Person, Integer> personDao = null;
	
	private Lecture lecture;
	
	public static class ViewHolder {
		public NewTextView  personName;
		public NewTextView  personCode;
		public ToggleButton toggle;
		public Person       person;
		public Lecture.Enrollment enrollment;
	}
	
	public PresenceAdapter(Activity a, ArrayList<HashMap<String, String>> list) {
		activity = a;
		data = list;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Getting databaseHelper instance
		dh = ContentHelper.getDbHelper(activity);
		try {
			personDao = dh.getPersonDao();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		globalContents = GlobalContents.getGlobalContents(activity);
		// The lecture is read once, here, so every row and every presence request uses the lecture
		// that was current when the adapter was built.
		lecture = globalContents.getCurrentLecture();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return data == null ? 0 : data.size();
	}

	@Override
	public View getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Row IDs are just positions.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Views are looked up only when a row is first inflated; recycled rows get their holder
		// back from the tag set at the end of this method.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_presence, null);

			holder = new ViewHolder();
			holder.personName = (NewTextView) convertView.findViewById(R.id.name);
			holder.personCode = (NewTextView) convertView.findViewById(R.id.personCode);
			holder.toggle = (ToggleButton) convertView.findViewById(R.id.presenceToggle);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> people = data.get(position);

		try {
			// The row's "id" string is parsed and loaded from the Person table; a parse or
			// database exception is only printed.
			holder.person = personDao.queryForId(Integer.parseInt(people.get("id")));
		} catch (NumberFormatException | SQLException e) {
			e.printStackTrace();
		}

		holder.enrollment = lecture.getEnrollmentForPerson(holder.person.getPersonID());

		holder.personName.setText(holder.person.getName());
		holder.personCode.setText(holder.enrollment.getEnrollmentID());

		// The old listener is removed first, so restoring a recycled row's stored state with
		// setChecked does not fire it and send a presence request.
		holder.toggle.setOnCheckedChangeListener(null);
		if (holder.enrollment.getPresent().equals("1")) {
			holder.toggle.setChecked(true);
		} else {
			holder.toggle.setChecked(false);
		}

		// The toggle carries its own enrollment, so the listener always updates the one bound most
		// recently, not one captured earlier.
		holder.toggle.setTag(holder.enrollment);
		holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Lecture.Enrollment e = (Lecture.Enrollment) buttonView.getTag();
				if (isChecked) {
					// The local flag is set before the request is sent, so a row that is rebound
					// later shows the new state without waiting for the server.
					e.setPresent("1");
					new SetPresence(true, e);
				}
				else {
					e.setPresent("0");
					new SetPresence(false, e);
				}
			}
		});

		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * Building one of these sends the request; the result comes back through requestResults. The
	 * flag is sent as the text "1" or "0".
	 */
	class SetPresence extends Delegate {
		private String status;
		
		public SetPresence(boolean s, Lecture.Enrollment enrollment) {
			status = s ? "1" : "0";
			// Sends the signed-in user's token and the lecture's activity ID; DefAPI(this) sends
			// the response back to this delegate.
			enrollment.presence(globalContents.getAuthenticatedUser().getTokenID(), status, lecture.getActivityID(), new DefAPI(this));
		}

		@Override
		public void requestResults(boolean status, Response<String> response, JSONObject json, String error) {
			// A false status means the request itself failed; a success whose HTTP code is not 200
			// gets the same toast.
			if (status) {
				if (response.code() != 200) {
					ToastHelper.make(R.string.toastCantSynchronize, activity);
				}
			} else {
				ToastHelper.make(R.string.toastCantSynchronize, activity);
			}
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public Context getContext() {
			return activity;
		}

		@Override
		public void bitmapDelegate(Bitmap bitmap, int position, int identifier) {
		}
	}
}
