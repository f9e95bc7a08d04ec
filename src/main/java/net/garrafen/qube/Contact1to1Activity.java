/*
 * Runs a one-to-one chat screen. On creation it loads the dialog list from the server, then lets
 * the user send text or upload up to five images picked from the gallery or camera. Every server
 * call runs through one DownloadTask, and the shared requestCode field decides how onSuccess
 * parses the reply. The isLoading flag blocks clicks and new requests while a call is pending.
 * Text and images are added to the ChatAdapter only after the server reports success, using
 * lastTextMessage or capturedImageList saved before the request.
 */
package net.garrafen.qube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garrafen.qube.Media.CameraActivity;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.Media.ImageViewActivity;
import net.garrafen.qube.chat.ChatAdapter;
import net.garrafen.qube.chat.ChatMessage;
import net.garrafen.qube.chat.WordList;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact1to1Activity extends BaseActivity implements View.OnClickListener, ChatAdapter.ActionListener, DownloadCallback<String> {
	/**
	 * Static, so these survive activity recreation. The -1 start value matches no orientation, so
	 * the first layout pass resets maxLayoutHeight.
	 */
	static int lastOrientation = -1;
	/**
	 * Tallest root height seen in the current orientation. It is the baseline for telling that the
	 * keyboard has shrunk the layout.
	 */
	static int maxLayoutHeight;

	private MemberSession memberSession = MemberSession.getInstance();

	private ChatAdapter chatAdapter;
	private RecyclerView chatList;
	private LinearLayoutManager layoutManager;
	private EditText inputText;
	private LinearLayout mediaTypeFrame;
	private FrameLayout progressLayout;

	/**
	 * Shared by onClick, onCancelMessage and onImageClick, so a tap within 500 ms of an accepted
	 * tap in any of them is ignored.
	 */
	private long lastClickTime = 0;
	/**
	 * Images from the latest gallery or camera result. They are kept until the upload reply so
	 * case 142 can append them on success, and replaced by the next result.
	 */
	private ArrayList<ChatMessage> capturedImageList = new ArrayList<ChatMessage>();

	private DownloadTask requestTask;
	private boolean isLoading = false;

	/**
	 * Code of the pending request, set by sendRequest and uploadImages. onSuccess switches on it,
	 * so it must match the task that is running.
	 */
	private int requestCode;
	/**
	 * Saved before sending so that case 31 in onSuccess can append this exact message once the
	 * server accepts it.
	 */
	private ChatMessage lastTextMessage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Both layouts must provide every view id looked up below.
		final int resId = memberSession.isSubscriptionLogin(this) ? R.layout.activity_contact1to1_mbest : R.layout.activity_contact1to1;
		setContentView(resId);

		final View rootView = findViewById(R.id.rootLayout);
		// The listener reads mediaTypeFrame, layoutManager and chatAdapter, which are assigned
		// later in onCreate. It relies on layout passes running after onCreate returns.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private int lastHeight;

			@Override
			public void onGlobalLayout() {
				int newHeight = rootView.getHeight(); 
				// Global layout fires on every layout pass, so passes that leave the height
				// unchanged are skipped.
				if (newHeight == lastHeight) {
					return;
				}
				lastHeight = newHeight;

				// Portrait and landscape have different full heights, so the baseline restarts on
				// rotation. For example, portrait at 1800 then landscape at 1000 must not count as
				// the keyboard opening.
				if (getResources().getConfiguration().orientation != lastOrientation) {
					lastOrientation = getResources().getConfiguration().orientation;
					maxLayoutHeight = 0;
				}

				// Worked case: the full height is 1800, then the keyboard opens and the height
				// becomes 1000. maxLayoutHeight stays 1800, 1800 > 1000, so the media picker is
				// hidden.
				if (newHeight >= maxLayoutHeight) {
					maxLayoutHeight = newHeight;
				}

				// A zero height from an early, unmeasured pass is ignored.
				if (newHeight != 0) {
					// a shorter root layout means the soft keyboard is shown
					if (maxLayoutHeight > newHeight) {
						mediaTypeFrame.setVisibility(View.GONE);
					}

					layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
				}
			}
		});

		((ImageButton) findViewById(R.id.ibtn_close)).setOnClickListener(this);

		((TextView) findViewById(R.id.tv_btn_freq_question)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_btn_guide)).setOnClickListener(this);

		mediaTypeFrame = (LinearLayout) findViewById(R.id.ll_media_type_frame);

		((ImageButton) findViewById(R.id.ibtn_input_more)).setOnClickListener(this);

		inputText = (EditText) findViewById(R.id.et_input_text);

		((Button) findViewById(R.id.btn_input_send)).setOnClickListener(this);

		Button cameraButton = (Button) findViewById(R.id.btn_media_camera);
		Button galleryButton = (Button) findViewById(R.id.btn_media_gallery);

		cameraButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;

		chatList = (RecyclerView) findViewById(R.id.rv_chat_list);
		chatList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		// ChatAdapter receives half the screen width, for example 540 on a screen 1080 px wide.
		chatAdapter = new ChatAdapter(this, screenWidth / 2, this, null);
		chatList.setAdapter(chatAdapter);
		chatList.setLayoutManager(layoutManager);

		progressLayout = (FrameLayout) findViewById(R.id.fl_progress);

		// Called last because it uses progressLayout, which is assigned just above.
		loadDialogList();
	}

	/**
	 * Cancels the task but keeps the reference. It is also called after a task has finished, from
	 * hideLoading and onComplete.
	 */
	public void cancelRequest() {
		if (requestTask != null) {
			requestTask.cancel(true);
		}
	}

	private void sendRequest(int reqCode, JSONObject json) {
		// Only one request can be in flight. A second call made while loading is dropped rather
		// than queued, which keeps requestCode matching the response that onSuccess receives.
		if (isLoading == true) {
			return;
		}

		// Any previous task is no longer loading here. It is cancelled before its reference is
		// overwritten.
		cancelRequest();

		isLoading = true;
		requestCode = reqCode;
		requestTask = new DownloadTask(this, json);
		requestTask.execute(ApiHelper.buildApiPath(requestCode));
	}

	/**
	 * Used for a null reply or unparsable JSON. It clears the network-error display and the
	 * progress overlay, and lets new requests through.
	 */
	private void hideLoading() {
		QubeUtils.showNetworkError(this, false);
		progressLayout.setVisibility(View.GONE);

		isLoading = false;

		cancelRequest();
	}

	private int pageIndex = 0; // 0:@처음, n:@현재 페이지, -1:@더 이상 읽을 페이지가 없음
	
	/**
	 * pageIndex trace: at 0 it requests page 1 with up to 100 entries and becomes 1. The call from
	 * the next onComplete finds 1, sets -1 and sends nothing. From then on, calls return at once,
	 * so only one list request is made.
	 */
	private void loadDialogList() {
		if (pageIndex < 0) {
			return;
		}

		// Shown again even on the call that only sets pageIndex to -1. onComplete hides it right
		// after, once pageIndex is negative.
		progressLayout.setVisibility(View.VISIBLE);
		
		try {
			if (pageIndex == 0) {
				JSONObject rootObj = new JSONObject();
				JSONObject jsonSub = new JSONObject();
				jsonSub.put("mem_key", memberSession.getStoredMemKey(this));
				jsonSub.put("BBSCode", 4);
				jsonSub.put("Page", 1); // NOTE: 처음부터 읽도록 고정
				jsonSub.put("PageCount", 100);

				rootObj.put("requestBBSDlgList", jsonSub);
				sendRequest(30, rootObj);
			} else {
				pageIndex = -1;
			}

			if (pageIndex >= 0) {
				pageIndex++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The message is not shown yet. It appears only when onSuccess gets a 0000 result for code 31,
	 * which also clears the input.
	 */
	private void sendChatMessage(ChatMessage message) {
		try {
			lastTextMessage = message;

			JSONObject rootObj = new JSONObject();
			JSONObject jsonSub = new JSONObject();
			jsonSub.put("mem_key", memberSession.getStoredMemKey(this));
			jsonSub.put("BBSCode", 4);
			jsonSub.put("Content", message.text);

			rootObj.put("requestBBSList", jsonSub);
			sendRequest(31, rootObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadImages() {
		try {
			// Two fixed entries plus one per image. For example, 3 images give 5 entries, with
			// image keys numbered 1 to 3 at indexes 2 to 4.
			int totalCount = capturedImageList.size() + 2;

			String[] keys = new String[totalCount];
			String[] values = new String[totalCount];

			keys[0] = "mem_key";
			values[0] = memberSession.getStoredMemKey(this);
			keys[1] = "BBSCode";
			values[1] = "4";

			for (int i = 0; i < capturedImageList.size(); i++) {
				keys[i + 2] = "Iamge" + (i + 1) + "Data";
				// The message text holds the image path set in onActivityResult.
				values[i + 2] = capturedImageList.get(i).text;
			}

			// Sets the loading state and requestCode directly, as sendRequest does, but builds the
			// DownloadTask from key and value arrays instead of JSON.
			cancelRequest();

			isLoading = true;
			progressLayout.setVisibility(View.VISIBLE);

			requestCode = 142;
			requestTask = new DownloadTask(this, keys, values);
			requestTask.execute(ApiHelper.buildApiPath(142));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public NetworkInfo getNetworkInfo() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active.
		return connMgr.getActiveNetworkInfo();
	}

	@Override
	public void onComplete() {
		isLoading = false;

		cancelRequest();

		loadDialogList();

		if (pageIndex < 0) {
			progressLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgress(int progress, int max) {

	}

	@Override
	public void onError(String result) {
		progressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onSuccess(String response) {
		if (response == null) {
			hideLoading();
			return;
		}
		try {
			JSONObject resJson = new JSONObject(response);
			String encrypedString = resJson.getString("d");
			JSONObject retJson = new JSONObject(encrypedString);
			switch (requestCode) {
				case 30: { // request dialog list
					JSONObject jsonResult = retJson.getJSONObject("ResponseResult");
					// A ResultCode of 0000 is the only value treated as success.
					if (jsonResult.getString("ResultCode").equals("0000")) {
						JSONArray jsonBBSDlgList = retJson.getJSONArray("BBSDlgList");
						chatAdapter.loadQuestions(jsonBBSDlgList);
						layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
					} else {
						Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
					}
				}
				break;
				case 31: { // request send text message
					String result = retJson.getString("ResultCode");
					if (result.equals("0000")) {
						chatAdapter.appendMessage(lastTextMessage);
						chatAdapter.notifyDataSetChanged();

						inputText.setText("");
						layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
					}
				}
				break;
				case 142: { // request upload images
					String result = retJson.getString("bRet");
					// Compares the string form of bRet, so only the exact value true appends the
					// images.
					if (result.equals("true")) {
						for (int i = 0; i < capturedImageList.size(); i++) {
							chatAdapter.appendMessage(capturedImageList.get(i));
						}

						chatAdapter.notifyDataSetChanged();

						layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
					} else {
						Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		} catch (JSONException e) {
			hideLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 274 and 275 are the request codes that onClick uses for the gallery and the camera. Both
		// return their paths under the same extra.
		if ((requestCode == 274 || requestCode == 275) && resultCode == Activity.RESULT_OK) {
			if (data != null && data.hasExtra("intent_gallery_image_path_list")) {
				capturedImageList.clear();

				String[] pathList = data.getStringArrayExtra("intent_gallery_image_path_list");
				// An empty array, or an empty first path, leaves capturedImageList empty and
				// uploads nothing.
				if (pathList.length > 0 && pathList[0].length() > 0) {
					for (String path : pathList) {
						long timestamp = System.currentTimeMillis();
						ChatMessage message = chatAdapter.createMessage(2, 1, timestamp, path, null);
						capturedImageList.add(message);
					}

					uploadImages();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Debounce example: a tap at 1000 ms is accepted, one at 1400 is dropped, and one at 1500
		// is accepted, because 500 is not less than 500.
		if (System.currentTimeMillis() - lastClickTime < 500L) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}

		// While a request is pending every button is ignored, including close.
		if (isLoading == true) {
			return;
		}

		Intent intent = null;
		// Only the gallery and camera cases break out to startActivityForResult. Every other case
		// returns.
		int requestCode = 0;
		switch (v.getId()) {
			case R.id.tv_btn_freq_question: {
				intent = new Intent(this, FreqQuestionsActivity.class);
				startActivity(intent);
				return;
			}
			case R.id.tv_btn_guide: {
				intent = new Intent(this, GuideActivity.class);
				startActivity(intent);
				return;
			}
			case R.id.ibtn_close: {
				onBackPressed();
				return;
			}
			case R.id.btn_input_send: {
				String text = inputText.getText().toString();
				String removedSpaceText = text.replace(" ", "");
				String text2 = text.trim();
				// The word filter checks the trimmed text. Any match shows a dialog and sends
				// nothing.
				String containedBadWord = QubeUtils.extractTags(text2, WordList.getCachedWords());
				if (containedBadWord.length() > 0) {
					MessageDialog alert = new MessageDialog();
					alert.setMessage(getString(R.string.error_word_filter) + "\n" + containedBadWord);
					alert.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
						@Override
						public void onButtonClick() {
						}
					});
					alert.show(getFragmentManager(), "");
				} else if (text.length() > 0 && removedSpaceText.length() > 0) {
					long timestamp = System.currentTimeMillis();
					ChatMessage message = chatAdapter.createMessage(2, 0, timestamp, text, null);
					sendChatMessage(message);
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
				}
				return;
			}
			case R.id.ibtn_input_more: {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);

				if (mediaTypeFrame.getVisibility() == View.VISIBLE) {
					mediaTypeFrame.setVisibility(View.GONE);
				} else {
					mediaTypeFrame.setVisibility(View.VISIBLE);
				}

				return;
			}
			case R.id.btn_media_gallery: {
				requestCode = 274;

				mediaTypeFrame.setVisibility(View.GONE);

				intent = new Intent(this, GalleryGridActivity.class);
				// The gallery is limited to 5 images per pick.
				intent.putExtra("intent_gallery_select_max_count", 5);
				intent.putExtra("intent_photo_result_set", false);
				break;
			}
			case R.id.btn_media_camera: {
				requestCode = 275;

				mediaTypeFrame.setVisibility(View.GONE);

				intent = new Intent(this, CameraActivity.class);
				intent.putExtra("intent_camera_media_type", 1);
				intent.putExtra("intent_photo_result_set", false);
				break;
			}
			default:
				return;
		}
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCancelMessage(ChatMessage message) {
		if (System.currentTimeMillis() - lastClickTime < 500L) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}

		// Opens a single image viewer for messages whose mediaType is 1. Other types are ignored.
		if (message.mediaType == 1) {
			Intent intent = new Intent(this, ImageViewActivity.class);
			intent.putExtra("intent_image_path", message.text);
			startActivity(intent);
		}
	}

	@Override
	public void onImageClick(ChatMessage message, ArrayList<ChatMessage> chatList, String repMasterName, String studentName) {
		if (System.currentTimeMillis() - lastClickTime < 500L) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}

		// The viewer gets every image message in the list, not only the tapped one, so the user
		// can page through them all.
		ArrayList<ChatMessage> photoChatList = new ArrayList<ChatMessage>();
		for (ChatMessage chat : chatList) {
			if (chat.mediaType == 1) {
				photoChatList.add(chat);
			}
		}

		if (photoChatList.size() > 0) {
			String[] pathList = new String[photoChatList.size()];
			String[] dateList = new String[photoChatList.size()];
			String[] imageProfileNameList = new String[photoChatList.size()];
			int position = 0;
			int i = 0;
			for (ChatMessage imageContent : photoChatList) {
				pathList[i] = imageContent.text;
				dateList[i] = imageContent.dateText;

				// Suffixes appended to the profile names. They are swapped when the user type is
				// 1.
				String master = " \ub9c8\uc2a4\ud130";
				String student = " \ud559\uc0dd";
				if (memberSession.getUserType(this) == 1) {
					master = " \ud559\uc0dd";
					student = " \ub9c8\uc2a4\ud130";
				}

				// View types 1 and 2 take repMasterName, and 3 and 4 take studentName. Each falls
				// back to the member id when empty. Any other view type leaves the entry null.
				switch (imageContent.viewType) {
					case 1:
					case 2: {
						String name = TextUtils.isEmpty(repMasterName) ? memberSession.getMemberId() : repMasterName;
						imageProfileNameList[i] = name + master;
						break;
					}
					case 3:
					case 4: {
						String name = TextUtils.isEmpty(studentName) ? memberSession.getMemberId() : studentName;
						imageProfileNameList[i] = name + student;
						break;
					}
				}

				// The tapped image is matched by path. If paths repeat, the last match wins, and
				// with no match the viewer opens at 0.
				if (message.text.equals(imageContent.text)) {
					position = i;
				}

				i++;
			}

			Intent intent = new Intent(this, ImageViewActivity.class);
			intent.putExtra("pathList", pathList);
			intent.putExtra("dateList", dateList);
			intent.putExtra("imageProfileNameList", imageProfileNameList);
			intent.putExtra("position", position);
			startActivity(intent);
		}
	}
}
