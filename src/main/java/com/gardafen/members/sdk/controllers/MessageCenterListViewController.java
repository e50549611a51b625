package com.gardafen.members.sdk.controllers;

import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.message.TDMessage;
import com.gardafen.members.sdk.data.message.TDMessageBase;
import com.gardafen.members.sdk.data.message.TDMessageV2;
import com.gardafen.members.sdk.data.pubnub.PubNubEventListener;
import com.gardafen.members.sdk.data.rows.MessageInboxTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.messaging.MessageListPaginationHelper;
import com.gardafen.members.sdk.utils.messaging.PaginationHelper;
import com.gardafen.members.sdk.utils.messaging.PaginationListener;
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptListener;
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptManager;
import com.gardafen.members.sdk.utils.pubnub.PubNubHelper;
import com.gardafen.members.sdk.utils.pubnub.PubNubListener;
import com.gardafen.members.sdk.views.SegmentedControlField;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.MessageInboxCellView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCenterListViewController extends ListViewController implements PaginationListener<JSONObject> {
    public static final String NAME = "MessageCenterListViewController";
    private final String CONSULTATION_ID_KEY = "consultation_id";
    private final String MY_INBOX_KEY = "my_inbox";
    private final String THREADS_LIST_KEY = "threads_list";
    private final String THREAD_DETAILS_KEY = "thread_details";

    private PaginationHelper paginationHelper;
    private boolean isPaginationRequested;

    private final View.OnClickListener inboxChangeClickListener = view -> toggleMessageTypeTab();

    private final ArrayList<TDMessage> messagesList = new ArrayList<>();
    private final ArrayList<TDMessageV2> myInboxMessageList = new ArrayList<>();

    // list of all unread messages
    private final HashSet<TDMessageBase> unreadMessages = new HashSet<>();

    TableRow selectedRow;
    private boolean isRowAnimating = false;
    private boolean isListScreen = true;
    private boolean isMyInboxAvailable = false;
    // selected message, use for marking it as viewed in raw data
    private TDMessageBase selectedTDMessage;

    private String openMessageRoomId = ""; // currently open message room, not marked as unread

    private TextView tvVPCInbox;
    private TextView tvMessageCenter;
    private Action liveMessageDecrypt;

    // region Setup
    @Override
    public void setupScreenWithData(Screen screen) {
        maxRows = 9999;
        super.setupScreenWithData(screen);
        configureFields();
        setDataRows();
        reloadTable();

        configureLiveMessaging();
    }

    private void configureFields() {
        if (screenData != null && screenData.data.containsKey("screen_data")) {
            Object rawData = screenData.data.get("screen_data");
            if (rawData instanceof JSONObject && ((JSONObject) rawData).has(THREAD_DETAILS_KEY)) {
                isListScreen = false;
            } else if (rawData instanceof JSONObject) {
                try {
                    ((JSONObject) rawData).getJSONArray(MY_INBOX_KEY);
                    isMyInboxAvailable = true;
                } catch (JSONException e) {
                    Logger.TDLogE(this, e.getMessage());
                    isMyInboxAvailable = false;
                }
            }
        }

        if (isMyInboxAvailable) {
            View view = fields.get("viewSelector");
            List<Field> fieldsAL = screenData.fields;

            if (null == view) {
                for (int i = 0; i < fieldsAL.size(); i++) {
                    Field field = fieldsAL.get(i);
                    if (field.name.equals("viewSelector")) {
                        createViewForField(screenItemsContainer, 0, field);
                        view = fields.get("viewSelector");
                    }
                }
            }

            if (null != header) // hiding legacy filters
                header.setVisibility(View.GONE);

            if ((view instanceof SegmentedControlField) && view.getVisibility() == View.VISIBLE) {
                SegmentedControlField scf = (SegmentedControlField) view;
                View switchView = createMailSwitchView(scf.getField());
                if (switchView != null) {
                    scf.setVisibility(View.GONE);
                    screenItemsContainer.addView(switchView, screenItemsContainer.indexOfChild(scf) + 1);
                }
            }

            configureFooterButton();
        }
    }

    private void configureFooterButton() {
        View messageCenterHelpButton = fields.get("messageCenterHelp");
        if (messageCenterHelpButton == null) {
            return;
        }

        messageCenterHelpButton.setOnClickListener(v -> {
            Object mmcAction = isMyInboxSelected()
                    ? Misc.screenDataObject(screenData, "vpc_inbox_help_controller")
                    : Misc.screenDataObject(screenData, "message_center_help_controller");

            if (mmcAction instanceof JSONObject) {
                Action action = ScreenParser.parseAction((JSONObject) mmcAction);
                handleAction(action, null);
            }
        });
    }
    //endregion

    // region overrides

    @Override
    public void onStart() {
        super.onStart();

        if (null != swipeRefresh) {
            swipeRefresh.setRefreshEnabled(true);
            swipeRefresh.setOnRefreshListener(() -> swipeRefreshActivated());
        }

        updateUnreadMessages();
        openMessageRoomId = "";

        configurePagination();
    }


    @Override
    public void onPause() {
        super.onPause();

        if (paginationHelper != null) {
            paginationHelper.dispose();
        }
    }

    private void countUnreadMessages() {
        unreadMessages.clear();
        for (TDMessage message : messagesList) {
            if (!message.getViewed()) {
                unreadMessages.add(message);
            }
        }

        for (TDMessageV2 message : myInboxMessageList) {
            if (!message.getViewed()) {
                unreadMessages.add(message);
            }
        }
    }

    @Override
    public JSONArray getListData() {
        Object rawData = screenData.data.get("screen_data");
        if (rawData instanceof JSONObject) {
            JSONObject jsonData = (JSONObject) rawData;
            if (isMyInboxSelected()) {
                return jsonData.optJSONArray(MY_INBOX_KEY);
            } else if (isListScreen && jsonData.has(THREADS_LIST_KEY)) {
                return jsonData.optJSONArray(THREADS_LIST_KEY);
            } else {
                return jsonData.optJSONArray(THREAD_DETAILS_KEY);
            }
        }

        return null;
    }

    @Override
    public void setDataRows() {
        // Get the list data from "screen_data" or fall back to the recent data
        JSONArray dataArray = screenData.data.containsKey("screen_data") ? getListData() : null;

        if (dataArray == null) dataArray = recentDataArray;

        tableRows.clear();

        if (isMyInboxSelected()) {
            setMyInboxMessagesList(dataArray, myInboxMessageList);

            for (TDMessageV2 tdMessageV2 : myInboxMessageList) {
                createMessageInboxTRD(tdMessageV2, null);
            }
        } else {
            setMessagesList(dataArray, messagesList);

            TableRowData tableRowData;

            for (TDMessage tdMessage : messagesList) {
                tdMessage.subject = tdMessage.getRawData().optString("thread_title", tdMessage.getRawData().optString("subject"));
                tableRowData = new TableRowData(tdMessage.subject, new SpannableString(tdMessage.updatedAtCleanStr),
                        new SpannableString(tdMessage.latestMessage), tdMessage, true, this);
                tableRowData.rowIndex = tableRows.size();
                configureTableRowData(tableRowData, tdMessage.subject);
            }
        }

        updateUnreadMessages();
    }

    private MessageInboxTableRowData createMessageInboxTRD(TDMessageV2 tdMessageV2, Integer rowPosition ) {
        MessageInboxTableRowData messageInboxTableRowData = new MessageInboxTableRowData(tdMessageV2, getTintColor(), this, rowPosition);
        messageInboxTableRowData.rightLabel = tdMessageV2.getUpdatedAt();

        if (messageInboxTableRowData.getRowPosition() != null) {
            messageInboxTableRowData.rowIndex = messageInboxTableRowData.getRowPosition();
        } else {
            messageInboxTableRowData.rowIndex = tableRows.size();
        }

        configureTableRowData(messageInboxTableRowData, tdMessageV2.getTitle());
        return  messageInboxTableRowData;
    }

    private void updateUnreadMessages() {
        countUnreadMessages();
        if (mainAct.mcIndicatorsHelper != null) {
            mainAct.mcIndicatorsHelper.updateUnreadMessages(unreadMessages.size());
        }
    }

    private String getTintColor() {
        Object dataObject = Misc.screenDataObject(screenData, "tint_color");
        if (dataObject instanceof String) {
            return dataObject.toString();
        } else {
            return null;
        }
    }

    private void configureTableRowData(TableRowData tableRowData, String title) {
        tableRows.add(tableRowData);

        if (title.equals("YOU HAVE NO MESSAGES")) {
            tableRowData.showCarrot = false;
            tableRowData.viewed = true;
            tableRowData.enabled = false;
            tableRowData.hideBottomDivider = true;
            tableRowData.subLabelLower = new SpannableString(" ");
        }
    }

    private boolean isMyInboxSelected() {
        return isMyInboxAvailable && tvVPCInbox != null && tvVPCInbox.isSelected();
    }

    @Override
    public void onListRowClicked(TableRow tableRow) {
        // Avoid multi-clicking
        if (!ApiInstance.userInteractionEnabled) {
            return;
        }
        ApiInstance.userInteractionEnabled = false;

        TableRowData rowData = (TableRowData) tableRow.getTag(R.id.table_row_key);
        if (rowData.rawData != null) {
            selectedRow = tableRow;
            startRowAnimation(tableRow);
            if (isMyInboxSelected() && rowData instanceof MessageInboxTableRowData) {
                selectedTDMessage = ((MessageInboxTableRowData)rowData).getTdMessageV2();
                openMessageRoomId = selectedTDMessage.getId();
            } else {
                selectedTDMessage = messagesList.get(rowData.rowIndex);
            }
        }

        super.onListRowClicked(tableRow);
    }

    @Override
    public void actionSuccessCompletion(URLResponse urlResponse, BaseViewController.PostRefreshStackTask postRefreshStackTask) {
        super.actionSuccessCompletion(urlResponse, postRefreshStackTask);

        if (isPaginationRequested) {
            JSONObject response = urlResponse.responseJSON;
            paginationHelper.onLoadSuccess(response.optJSONObject("pagination"));
            handlePaginationResponse(response.optJSONArray("message_rooms"));
        } else if (null != selectedRow) {
            TableRowData rowData = (TableRowData) selectedRow.getTag(R.id.table_row_key);
            stopRowAnimation(selectedRow, true);

            if (rowData.rawData != null) {
                rowData.viewed = true;

                if (selectedTDMessage != null) {
                    selectedTDMessage.setViewed(true);
                }
            }
        }
    }

    public static void setMessagesList(JSONArray dataArray, ArrayList<TDMessage> messages) {
        messages.clear();

        if (dataArray == null) {
            return;
        }

        TDMessage tdMessage;
        for (int i = 0 ; i < dataArray.length(); i++) {
            JSONObject jsonObject = dataArray.optJSONObject(i);
            if (jsonObject != null) {
                tdMessage = new TDMessage(jsonObject);
                messages.add(tdMessage);
            }
        }
    }

    public static void setMyInboxMessagesList(JSONArray dataArray, ArrayList<TDMessageV2> messages) {
        messages.clear();

        if (dataArray == null) {
            return;
        }

        TDMessageV2 tdMessageV2;
        for (int i = 0 ; i < dataArray.length(); i++) {
            JSONObject jsonObject = dataArray.optJSONObject(i);
            if (jsonObject != null ) {
                tdMessageV2 = new TDMessageV2(jsonObject);
                messages.add(tdMessageV2);
            }
        }
    }


    @Override
    public void actionSuccessCompletion(URLResponse urlResponse) {
        super.actionSuccessCompletion(urlResponse);

        for (Screen screenItem : urlResponse.responseScreens) {
            if (screenItem.name.equals("MessageCenter")) {
                screenData = screenItem;
            }
        }

        if (null != swipeRefresh && swipeRefresh.isRefreshing()) {
            screenDataWasUpdated();
        }

        if (null != selectedRow) {
            stopRowAnimation(selectedRow, true);

            markMessageAsRead(selectedRow);
        }
    }

    @Override
    public URLRequest buildURLRequest() {
        if (isMyInboxSelected() && !isPaginationRequested) { // My Vpc inbox
            try {
                JSONObject params = selectedTDMessage.getRawData().getJSONObject("url_request_data");
                Iterator<String> iterator = params.keys();
                URLRequest urlRequest = new URLRequest();

                HashMap<String, Object> params2 = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    params2.put(key, params.get(key));
                }

                urlRequest.params = params2;
                return urlRequest;
            } catch (Exception e) {
                Logger.TDLogE(this, e.getMessage());
            }
        }

        return super.buildURLRequest();
    }

    @Override
    public void addParamsToUrlRequest(URLRequest urlRequest) {
        super.addParamsToUrlRequest(urlRequest);

        // set consult id value
        if (selectedData.containsKey(CONSULTATION_ID_KEY)) {
            urlRequest.params.put(CONSULTATION_ID_KEY, selectedData.get(CONSULTATION_ID_KEY));
        }
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (selectedRow != null) {
            stopRowAnimation(selectedRow, false);
        }

        super.actionFailureCompletion(error);

        if (isPaginationRequested) {
            paginationHelper.onLoadError();
            isPaginationRequested = false;
        }
    }

    @Override
    public void refreshWasPulled(boolean wasPulled) {
        Action action = new Action();
        action.type = "url";
        action.value = "/screens/message_center/refresh";
        handleAction(action, null);

        if (wasPulled) {
            activateRefreshTimer();
        }
    }

    public void screenDataWasUpdated() {
        swipeRefresh.setRefreshing(false);
        configureFields();
        setDataRows();
        reloadTable();
    }

    @Override
    public boolean isRecentData() {
        return false;
    }
    //endregion

    private void startRowAnimation(TableRow tableRow) {
        startRowActivityIndicatorView(tableRow);
        isRowAnimating = true;

        View rowImage = tableRow.findViewById(R.id.common_row_thumbnail);
        if (rowImage != null) {
            rowImage.setVisibility(View.INVISIBLE);
        }
    }

    private void stopRowAnimation(TableRow tableRow, boolean wasSuccessful) {
        stopRowActivityIndicatorView(tableRow);
        isRowAnimating = false;

        if (!wasSuccessful) {
            View rowImage = tableRow.findViewById(R.id.common_row_thumbnail);
            if (rowImage != null && selectedTDMessage != null && !selectedTDMessage.getViewed()) {
                rowImage.setVisibility(View.VISIBLE);
            }
        }
    }

    private void markMessageAsRead(TableRow tableRow) {
        if (tableRow == null ||  selectedTDMessage == null || screenData == null) {
            return;
        }

        View rowImage = tableRow.findViewById(R.id.common_row_thumbnail);
        if (rowImage != null) {
            rowImage.setVisibility(View.INVISIBLE);
        }

        if (!isMyInboxSelected()) {
            TDTextView nameLabel = tableRow.findViewById(R.id.common_row_name_label);
            if (nameLabel != null) {
                TDFont.setFont(nameLabel, TDFonts.messageThreadNameFont());
            }

            TDTextView senderLabel = tableRow.findViewById(R.id.common_row_name_sender_label);
            if (senderLabel != null) {
                TDFont.setFont(senderLabel, TDFonts.messageThreadSubLabelFont());
            }
        }

        JSONArray listArray = getListArrayData(THREADS_LIST_KEY);
        JSONArray myInboxArray = getListArrayData(MY_INBOX_KEY);

        markMessageAsReadInRawData(listArray, "viewed");
        markMessageAsReadInRawData(myInboxArray, "read");

        screenData = ApiInstance.data.reSaveScreenData(screenData);
    }

    private JSONArray getListArrayData(String key) {
        Object dataObject = Misc.screenDataObject(screenData, key);
        return (dataObject instanceof JSONArray) ? (JSONArray) dataObject : recentDataArray;
    }

    private void markMessageAsReadInRawData(JSONArray dataArray, String readKey) {
        markAsRead(readKey, dataArray);
        markAsRead(readKey, recentDataArray);
        updateUnreadMessages();
    }

    private void markAsRead(String readKey, JSONArray dataArray) {
        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject jsonObject = dataArray.optJSONObject(i);
                if (jsonObject != null && jsonObject.equals(selectedTDMessage.getRawData())) {
                    try {
                        jsonObject.put(readKey, true);
                    } catch (JSONException e) {
                        Logger.TDLogE(this, e.getMessage());
                    }

                    unreadMessages.remove(selectedTDMessage);
                }
            }
        }
    }

    private void markAsUnread(TDMessageV2 tdMessageV2) {
        if (tdMessageV2 != null && !openMessageRoomId.equals(tdMessageV2.getId())) {
            tdMessageV2.setViewed(false);
            try {
                tdMessageV2.getRawData().put("read", false);
            } catch (JSONException e) {
                Logger.TDLogE(this, e.getMessage());
            }
        }
    }

    // region VPC Change tab
    private View createMailSwitchView(Field field) {
        int optionsSize = field.options.size();

        if (optionsSize > 1) {
            View switchView = LayoutInflater.from(mainAct).inflate(R.layout.gardafen_view_switch_view, null);

            FieldOption firstTab = field.options.get(0);
            tvVPCInbox = switchView.findViewById(R.id.gardafen_switch_view_first);
            tvVPCInbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainAct.getResources().getDimension(R.dimen.tdfont_regular_body_size));
            tvVPCInbox.setText(firstTab.text);
            tvVPCInbox.setSelected(firstTab.selected);

            tvMessageCenter = switchView.findViewById(R.id.gardafen_switch_view_second);
            tvMessageCenter.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainAct.getResources().getDimension(R.dimen.tdfont_regular_body_size));
            tvMessageCenter.setSelected(!firstTab.selected);
            tvMessageCenter.setText(field.options.get(1).text);

            switchView.setOnClickListener(inboxChangeClickListener);

            return switchView;
        }

        return null;
    }

    private void toggleMessageTypeTab() {
        if (tvMessageCenter != null && tvVPCInbox != null) {
            if (tvMessageCenter.isSelected()) {
                tvMessageCenter.setSelected(false);
                tvVPCInbox.setSelected(true);

                JSONObject pagination = getDefaultPagination();
                if (paginationHelper != null && pagination != null) {
                    paginationHelper.resetPagination(pagination);
                }
            } else {
                tvMessageCenter.setSelected(true);
                tvVPCInbox.setSelected(false);

                if (paginationHelper != null) {
                    paginationHelper.disablePagination();
                }
            }

            setResponseData(getListData());
        }
    }

    public void selectVPCInboxTab() {
        if(!isMyInboxSelected()) {
            toggleMessageTypeTab();
        }
    }
    // endregion

    // region PubNub Helper
    private void configureLiveMessaging() {
        // initialize PubNub if it is supported
        PubNubHelper pubNubHelper = PubNubHelper.INSTANCE;

        Object dataObject = Misc.screenDataObject(screenData, "websocket_auth");
        if (dataObject instanceof JSONObject) {
            pubNubHelper.initiate(pubNubHelper.parsePubNubSettings((JSONObject) dataObject));
            pubNubHelper.addListener(new PubNubListener(new LiveMessagingListener()));

            obtainLiveMessageDecryptAction();
        }
    }

    private void obtainLiveMessageDecryptAction() {
        Object dataObject = Misc.screenDataObject(screenData, "websocket_refresh_room_action");
        if (dataObject instanceof JSONObject) {
            liveMessageDecrypt = ScreenParser.parseAction((JSONObject) dataObject);
        }
    }

    private void insertMessageRoom(TDMessageV2 messageV2) {
        removeNoMessagesView();

        int newMessagePosition = getNewMessagePosition();

        if (myInboxMessageList.contains(messageV2)) {
            myInboxMessageList.remove(messageV2);
            removeExistingRoom(messageV2);
        }

        markAsUnread(messageV2);
        insertNewRow(messageV2, newMessagePosition);
        editAndSaveJson(messageV2);
    }

    private int getNewMessagePosition() {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            if (screenItemsContainer.getChildAt(i) instanceof MessageInboxCellView) {
                return i;
            }
        }
        return screenItemsContainer.getChildCount() - 1;
    }

    private void removeExistingRoom(TDMessageV2 tdMessageV2) {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            if (screenItemsContainer.getChildAt(i) instanceof MessageInboxCellView) {
                MessageInboxCellView cellView = (MessageInboxCellView) screenItemsContainer.getChildAt(i);
                MessageInboxTableRowData tableRowData = cellView.getTableRowData();

                if (tableRowData.getTdMessageV2().getMessageRoomId() == tdMessageV2.getMessageRoomId() ) {
                    tableRows.remove(tableRowData);
                    screenItemsContainer.removeViewAt(screenItemsContainer.indexOfChild(cellView) + 1);
                    screenItemsContainer.removeView(cellView);
                    return;
                }
            }
        }
    }

    private void editAndSaveJson(TDMessageV2 tdMessageV2) {
        Object inboxObject = Misc.screenDataObject(screenData, MY_INBOX_KEY);
        JSONArray myInboxArray = (inboxObject instanceof JSONArray) ? (JSONArray) inboxObject : new JSONArray();

        for (int i = 0; i < myInboxArray.length(); i++) {
            JSONObject jsonObject = myInboxArray.optJSONObject(i);
            if (new TDMessageV2(jsonObject).equals(tdMessageV2)) {
                myInboxArray.remove(i);
                break;
            }
        }

        JSONArray newMyInboxArray = new JSONArray();
        newMyInboxArray.put(tdMessageV2.getRawData());
        for (int i = 0; i < myInboxArray.length(); i++) {
            JSONObject jsonObject = myInboxArray.optJSONObject(i);
            newMyInboxArray.put(jsonObject);
        }

        updateScreenData(newMyInboxArray);
    }

    private void updateScreenData(JSONArray newMyInboxArray) {
        Object dataObject = screenData.data.get("screen_data");
        if (dataObject instanceof JSONObject) {
            JSONObject jsonData = (JSONObject) dataObject;
            try {
                jsonData.put(MY_INBOX_KEY, newMyInboxArray);
            } catch (JSONException e) {
                Logger.TDLogE(this, e.getMessage());
            }
        }

        screenData = ApiInstance.data.reSaveScreenData(screenData);
    }

    private void removeNoMessagesView() {
        if (myInboxMessageList.size() == 1 && myInboxMessageList.get(0).isEmpty() ) {
            TDMessageV2 messageV2 = myInboxMessageList.get(0);
            myInboxMessageList.remove(messageV2);
            removeExistingRoom(messageV2);
        }
    }

    // PubNub (Live Messaging) listener
    private class LiveMessagingListener implements PubNubEventListener {
        // region PubNubEventListener impl
        @Override
        public void onMessageReceived(JsonElement message) {
            urlRequest.params.put("encrypt_message", message.getAsString());

            if (ApiInstance.currentUser != null) {
                urlRequest.params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
            }

            MessageDecryptListener messageDecryptListener = new MessageDecryptListenerImpl();

            MessageDecryptManager manager =
                    new MessageDecryptManager(mainAct, liveMessageDecrypt, urlRequest, messageDecryptListener);
            manager.run();
        }

        @Override
        public void onError() {
            Logger.TDLogE(this, "LiveMessagingListener onError()");
        }
    }
    // endregion

    // region MessageDecryptListener impl
    private class MessageDecryptListenerImpl implements MessageDecryptListener {
        @Override
        public void onSuccess(Object data) {
            if (data instanceof JSONObject) {
                TDMessageV2 messageV2 = new TDMessageV2((JSONObject) data);
                insertMessageRoom(messageV2);
            }
        }

        @Override
        public void onError(com.gardafen.members.sdk.api.Error error) {
            MessageCenterListViewController.this.actionFailureCompletion(error);
        }
    }
    // endregion

    // region Pagination
    private void configurePagination() {
        JSONObject pagination = getDefaultPagination();
        if (pagination != null) {
            paginationHelper = new MessageListPaginationHelper(rootScrollView, this, screenItemsContainer, mainAct);
            paginationHelper.setPaginationJSON(pagination);
        }
    }

    private JSONObject getDefaultPagination() {
        Object dataObject = Misc.screenDataObject(screenData, "pagination");
        if (dataObject instanceof JSONObject) {
            return (JSONObject) dataObject;
        }
        return null;
    }

    @Override
    public void onLoadMore(JSONObject pagination) {
        if (!isPaginationRequested) {
            Object dataObject = Misc.screenDataObject(screenData, "fetch_action");
            if (dataObject instanceof JSONObject) {
                Action action = ScreenParser.parseAction((JSONObject) dataObject);
                action.data = pagination;

                handleAction(action, null);
                isPaginationRequested = true;
            }
        }
    }

    private void handlePaginationResponse(JSONArray messageRooms) {
        if (messageRooms == null) {
            return;
        }

        for (int i = 0; i < messageRooms.length(); i++) {
            try {
                TDMessageV2 messageV2 = new TDMessageV2((JSONObject) messageRooms.get(i));
                insertNewRow(messageV2, screenItemsContainer.getChildCount() - 1);
            } catch (JSONException e) {
                Logger.TDLogE(this, e.getMessage());
            }
        }

        isPaginationRequested = false;
    }

    private void insertNewRow(TDMessageV2 messageV2, int index) {
        MessageInboxTableRowData rowData = createMessageInboxTRD(messageV2, index);
        myInboxMessageList.add(messageV2);
        createRowCellView(null, index, rowData);
    }
    // endregion
}
