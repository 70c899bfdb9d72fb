/*
 * Fills a RecyclerView with voucher cards, one for each Data item in the list held by the base
 * adapter. getItemViewType turns each item's TYPE into its integer code. onCreateViewHolder maps
 * that code back to a layout through TYPE.getLayoutResByCode, and onBindViewHolder fills the
 * inflated card. A single ViewHolder class looks up the widgets of every card layout at once, and
 * whatever ids the inflated layout lacks leave their fields null. Only TICKET items get fields
 * filled in the bind step, and the event part of a ticket goes to EventsAdapter.eventBinder along
 * with the shared GlobalContents.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.view.NewTextView;
import com.google.zxing.WriterException;

/**
 * Adapter responsavel por popular os cards de voucher na lista.
 */
public class VoucherAdapter extends BaseRecyclerAdapter<VoucherAdapter.Data, VoucherAdapter.ViewHolder>
{
	/**
	 * Set once by the constructor and passed to EventsAdapter.eventBinder for every ticket row.
	 */
	private GlobalContents globalContents;

	public VoucherAdapter(GlobalContents globalContents)
	{
		this.globalContents = globalContents;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// viewType is the code returned by getItemViewType. For example, TICKET gives 4, which
		// resolves to R.layout.ticket_view. attachToRoot is false because the RecyclerView
		// attaches the row itself.
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(Data.TYPE.getLayoutResByCode(viewType), parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		Data data = dataList.get(position);
		// Only TICKET has a case here, so rows of the other types keep their layout as it was
		// inflated.
		switch (data.type)
		{
			case TICKET:
			mountTicketView(data, holder);
			break;
		}
	}

	/**
	 * Fills a ticket card from its Data with the two ticket texts, the event block through
	 * EventsAdapter.eventBinder and a QR image built by LabelBuilder from data.qrCode. The holder
	 * must come from ticket_view, so that these widget fields were found.
	 */
	private void mountTicketView(Data data, ViewHolder holder)
	{
		try
		{
			// The QR bitmap is built last, so a WriterException does not skip the name, entrance
			// and event fields.
			holder.ticketName.setText(data.ticketName);
			holder.ticketEntrance.setText(data.ticketEntrance);
			EventsAdapter.eventBinder(data.event, holder.imageLocation, holder.textEventPlace, holder.textEventName, holder.textEventDuration, holder.imageEventCover, globalContents);
			holder.qrCodeImg.setImageBitmap(LabelBuilder.buildStandaloneQrCode(data.qrCode));
		}
		catch (WriterException e)
		{
			// Clears the image so a recycled holder does not keep the QR code of a row it showed
			// before.
			holder.qrCodeImg.setImageBitmap(null);
			e.printStackTrace();
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		// Returns the enum's own code, not its ordinal, and onCreateViewHolder relies on this code
		// to find the layout.
		return	dataList.get(position).type.getCode();
	}

	/**
	 * Item record for one card. type picks the layout and the bind path, and a TICKET reads event,
	 * qrCode, ticketName and ticketEntrance.
	 */
	public static class Data
	{
		/**
		 * Pairs each card kind with the integer code used as the RecyclerView view type and with
		 * the layout that renders it. Codes 1 to 5 must stay distinct, because the lookup stops at
		 * the first match.
		 */
		public enum TYPE {
			FLIGHT(1,	R.layout.flight_view),
			HOTEL(2,	R.layout.hotel_view),
			SHUTTLE(3,	R.layout.shuttle_view),
			TICKET(4,	R.layout.ticket_view),
			NOTES(5,	R.layout.notes_view);

			private int code, layoutRes;

			TYPE(int code, int layoutRes)
			{
				this.code = code;
				this.layoutRes = layoutRes;
			}

			public int getCode()	{	return code;	}
			public int getLayoutRes()	{	return layoutRes;	}

			/**
			 * Searches the constants in order for the matching code, so 3 returns
			 * R.layout.shuttle_view. An unknown code returns 0, which is not a valid resource id.
			 */
			public static int getLayoutResByCode(int code)
			{
				int layoutRes = 0;
				for (TYPE type : TYPE.values())
				{
					if (type.getCode() == code)
					{
						layoutRes = type.getLayoutRes();
						break;
					}
				}
				return layoutRes;
			}
		}
		public Event event;
		public VoucherAdapter.Data.TYPE type;
		public String qrCode;
		public String ticketName;
		public String ticketEntrance;
	}

	/**
	 * Holds the widgets of all five card layouts, looked up once when the holder is created so
	 * binding needs no further findViewById calls. findViewById returns null for any id absent
	 * from the inflated layout, so only the fields of that card's own layout are usable.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		private LinearLayout ticketContainer;
		private CardView ticketInfosCard;
		private ImageView qrCodeImg;
		private TextView ticketName;
		private TextView ticketEntrance;
		private TextView textEventDuration;
		private TextView textEventPlace;
		private TextView textEventName;
		private TextView imageLocation;
		private ImageView imageEventCover;
		private LinearLayout flightContainer;
		private CardView flightInfosCard;
		private TextView flightDepartureCityName;
		private TextView flightDepartureAirportCode;
		private NewTextView iconPlane;
		private TextView flightArrivalCityName;
		private TextView flightArrivalAirportCode;
		private TextView flightDepartureTime;
		private TextView flightArrivalTime;
		private CardView flightDateCard;
		private TextView flightDepartureDate;
		private CardView flightNumberCard;
		private TextView flightNumber;
		private CardView flightGateCard;
		private TextView flightGateDate;
		private CardView flightSeatCard;
		private TextView flightSeat;
		private LinearLayout hotelContainer;
		private CardView hotelInfosCard;
		private TextView hotelName;
		private LinearLayout hotelAddress;
		private TextView hotelCheckInTime;
		private TextView hotelCheckInDate;
		private TextView hotelCheckOutTime;
		private TextView hotlCheckOutDate;
		private LinearLayout shuttleContainer;
		private CardView shuttleInfosCard;
		private TextView shuttleTime;
		private TextView shuttleStart;
		private TextView shuttleEnd;
		private TextView shuttleDriver;
		private TextView shuttleCar;
		private TextView shuttleCarPlate;
		private LinearLayout notesContainer;
		private CardView notesCard;

		public ViewHolder(View itemView)
		{
			super(itemView);
			ticketContainer = (LinearLayout) itemView.findViewById(R.id.ticketContainer);
			ticketInfosCard = (CardView) itemView.findViewById(R.id.ticketInfosCard);
			qrCodeImg = (ImageView) itemView.findViewById(R.id.qrCode);
			ticketName = (TextView) itemView.findViewById(R.id.ticketName);
			ticketEntrance = (TextView) itemView.findViewById(R.id.ticketEntrance);
			textEventDuration = (TextView) itemView.findViewById(R.id.textEventDuration);
			textEventPlace = (TextView) itemView.findViewById(R.id.textEventPlace);
			textEventName = (TextView) itemView.findViewById(R.id.textEventName);
			imageLocation = (TextView) itemView.findViewById(R.id.imageLocation);
			imageEventCover = (ImageView) itemView.findViewById(R.id.imageEventCover);
			flightContainer = (LinearLayout) itemView.findViewById(R.id.flightContainer);
			flightInfosCard = (CardView) itemView.findViewById(R.id.flightInfosCard);
			flightDepartureCityName = (TextView) itemView.findViewById(R.id.flightDepartureCityName);
			flightDepartureAirportCode = (TextView) itemView.findViewById(R.id.flightDepartureAirportCode);
			iconPlane = (NewTextView) itemView.findViewById(R.id.iconPlane);
			flightArrivalCityName = (TextView) itemView.findViewById(R.id.flightArrivalCityName);
			flightArrivalAirportCode = (TextView) itemView.findViewById(R.id.flightArrivalAirportCode);
			flightDepartureTime = (TextView) itemView.findViewById(R.id.flightDepartureTime);
			flightArrivalTime = (TextView) itemView.findViewById(R.id.flightArrivalTime);
			flightDateCard = (CardView) itemView.findViewById(R.id.flightDateCard);
			flightDepartureDate = (TextView) itemView.findViewById(R.id.flightDepartureDate);
			flightNumberCard = (CardView) itemView.findViewById(R.id.flightNumberCard);
			flightNumber = (TextView) itemView.findViewById(R.id.flightNumber);
			flightGateCard = (CardView) itemView.findViewById(R.id.flightGateCard);
			flightGateDate = (TextView) itemView.findViewById(R.id.flightGateDate);
			flightSeatCard = (CardView) itemView.findViewById(R.id.flightSeatCard);
			flightSeat = (TextView) itemView.findViewById(R.id.flightSeat);
			hotelContainer = (LinearLayout) itemView.findViewById(R.id.hotelContainer);
			hotelInfosCard = (CardView) itemView.findViewById(R.id.hotelInfosCard);
			hotelName = (TextView) itemView.findViewById(R.id.hotelName);
			hotelAddress = (LinearLayout) itemView.findViewById(R.id.hotelAddress);
			hotelCheckInTime = (TextView) itemView.findViewById(R.id.hotelCheckInTime);
			hotelCheckInDate = (TextView) itemView.findViewById(R.id.hotelCheckInDate);
			hotelCheckOutTime = (TextView) itemView.findViewById(R.id.hotelCheckOutTime);
			hotlCheckOutDate = (TextView) itemView.findViewById(R.id.hotlCheckOutDate);
			shuttleContainer = (LinearLayout) itemView.findViewById(R.id.shuttleContainer);
			shuttleInfosCard = (CardView) itemView.findViewById(R.id.shuttleInfosCard);
			shuttleTime = (TextView) itemView.findViewById(R.id.shuttleTime);
			shuttleStart = (TextView) itemView.findViewById(R.id.shuttleStart);
			shuttleEnd = (TextView) itemView.findViewById(R.id.shuttleEnd);
			shuttleDriver = (TextView) itemView.findViewById(R.id.shuttleDriver);
			shuttleCar = (TextView) itemView.findViewById(R.id.shuttleCar);
			shuttleCarPlate = (TextView) itemView.findViewById(R.id.shuttleCarPlate);
			notesContainer = (LinearLayout) itemView.findViewById(R.id.notesContainer);
			notesCard = (CardView) itemView.findViewById(R.id.notesCard);
		}
	}
}
