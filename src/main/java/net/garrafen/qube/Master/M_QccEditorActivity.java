/*
 * Hosts a rich-text editor that loads HTML from the content extra and hands the edited HTML back
 * as the activity result on done or back. Toolbar buttons apply bold, italic or underline, open a
 * link dialog, toggle a 16-color text palette, or pick one gallery image. The picked image is
 * uploaded and inserted into the editor by the URL the server returns. A text-change listener
 * keeps the content field current for onBackPressed. The upload fields are shared between
 * uploadImage, onSuccess and onComplete, and they allow one upload at a time.
 */
package net.garrafen.qube.Master;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;
import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONObject;

/**
 * Serves as the click listener for the toolbar, the palette and the done button, and as the
 * DownloadCallback for the image upload.
 */
public class M_QccEditorActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String>
{
    private MemberSession user;
    private RichEditor editor;
    /**
     * Latest HTML of the editor: set from the content extra in onCreate, replaced on every
     * reported text change, and returned by onBackPressed; it stays null if neither source
     * supplies a value.
     */
    private String content;
    private LinearLayout colorLayout;
    private ImageView[] colorChecks;
    /**
     * Index into colors of the ticked swatch; 12 is the black entry, the same color that onCreate
     * gives the editor.
     */
    private int selectedColor = 12;
    private boolean panelVisible = false;
    private View colorPanel;

    /**
     * Sixteen ARGB text colors, one for each swatch from rl_editor_color_1 to rl_editor_color_16
     * and each entry of colorChecks, in the same order.
     */
    private int[] colors =
            {
                    0xFFFF0000,
                    0xFFFF6C00,
                    0xFFFFAA00,
                    0xFFFFEF00,
                    0xFFA6CF00,
                    0xFF009E25,
                    0xFF00B0A2,
                    0xFF0075C8,
                    0xFF3A32C3,
                    0xFF7820B9,
                    0xFFEF007C,
                    0xFFE573AE,
                    0xFF000000,
                    0xFF636363,
                    0xFF9A9A9A,
                    0xFFFFFFFF,
            };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_m_qcc_editor);

        user = MemberSession.getInstance();

        findViewById(R.id.tv_complete).setOnClickListener(this);

        colorLayout = (LinearLayout) findViewById(R.id.ll_editor_color_layout);

        findViewById(R.id.rl_editor_color_1).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_2).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_3).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_4).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_5).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_6).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_7).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_8).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_9).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_10).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_11).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_12).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_13).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_14).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_15).setOnClickListener(this);
        findViewById(R.id.rl_editor_color_16).setOnClickListener(this);

        // Check marks share the indexes of colors, so selectColor can hide one and show another by
        // index.
        colorChecks = new ImageView[16];
        colorChecks[0] = (ImageView) findViewById(R.id.iv_editor_color_check_1);
        colorChecks[1] = (ImageView) findViewById(R.id.iv_editor_color_check_2);
        colorChecks[2] = (ImageView) findViewById(R.id.iv_editor_color_check_3);
        colorChecks[3] = (ImageView) findViewById(R.id.iv_editor_color_check_4);
        colorChecks[4] = (ImageView) findViewById(R.id.iv_editor_color_check_5);
        colorChecks[5] = (ImageView) findViewById(R.id.iv_editor_color_check_6);
        colorChecks[6] = (ImageView) findViewById(R.id.iv_editor_color_check_7);
        colorChecks[7] = (ImageView) findViewById(R.id.iv_editor_color_check_8);
        colorChecks[8] = (ImageView) findViewById(R.id.iv_editor_color_check_9);
        colorChecks[9] = (ImageView) findViewById(R.id.iv_editor_color_check_10);
        colorChecks[10] = (ImageView) findViewById(R.id.iv_editor_color_check_11);
        colorChecks[11] = (ImageView) findViewById(R.id.iv_editor_color_check_12);
        colorChecks[12] = (ImageView) findViewById(R.id.iv_editor_color_check_13);
        colorChecks[13] = (ImageView) findViewById(R.id.iv_editor_color_check_14);
        colorChecks[14] = (ImageView) findViewById(R.id.iv_editor_color_check_15);
        colorChecks[15] = (ImageView) findViewById(R.id.iv_editor_color_check_16);

        findViewById(R.id.rl_editor_menu_1).setOnClickListener(this);
        findViewById(R.id.rl_editor_menu_2).setOnClickListener(this);
        findViewById(R.id.rl_editor_menu_3).setOnClickListener(this);
        findViewById(R.id.rl_editor_menu_4).setOnClickListener(this);
        findViewById(R.id.rl_editor_menu_5).setOnClickListener(this);
        findViewById(R.id.rl_editor_menu_6).setOnClickListener(this);

        colorPanel = (View) findViewById(R.id.v_editor_menu_color);

        editor = (RichEditor) findViewById(R.id.qcc_editor);
        // Default look: black text at size 18 with padding, and a placeholder shown while the
        // editor is empty.
        editor.setEditorFontSize(18);
        editor.setTextColor(Color.BLACK);
        editor.setPadding(10, 10, 10, 10);
        editor.setPlaceholder("내용을 입력해주세요.");

        // Keeps content matched to the editor, so onBackPressed returns the last text the editor
        // reported.
        editor.setOnTextChangeListener(new RichEditor.OnTextChangeListener()
        {
            @Override
            public void onTextChange(String text)
            {
                content = text;
            }
        });

        Intent intent = getIntent();

        if (intent != null)
        {
            content = intent.getStringExtra("content");

            // Only a non-empty extra is loaded; a null or empty one leaves the editor blank.
            if (!TextUtils.isEmpty(content))
            {
                editor.setHtml(content);
            }
        }

        editor.focusEditor();
    }

    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        // Done and back both return RESULT_OK with the current content, so closing always counts
        // as accepting the edits.
        intent.putExtra("content", content);

        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private void toggleColorPanel()
    {
        // Hiding the row paints the color menu marker black, and showing it paints the marker with
        // the editor_color_1 resource color.
        if (panelVisible == true)
        {
            colorLayout.setVisibility(View.GONE);
            colorPanel.setBackgroundColor(getResources().getColor(R.color.black));
        }
        else
        {
            colorLayout.setVisibility(View.VISIBLE);
            colorPanel.setBackgroundColor(getResources().getColor(R.color.editor_color_1));
        }

        // The flag flips after the views change, so afterwards it describes the new state.
        panelVisible = !panelVisible;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.tv_complete:
            {
                onBackPressed();
            }
            break;
            case R.id.rl_editor_menu_1:
            {
                Intent intent = new Intent(this, GalleryGridActivity.class);
                intent.putExtra("intent_gallery_select_max_count", 1);
                // Opens the gallery for a single pick; the result comes back to onActivityResult
                // under request code 256.
                startActivityForResult(intent, 256);
            }
            break;
            case R.id.rl_editor_menu_2:
            {
                editor.setBold();
            }
            break;
            case R.id.rl_editor_menu_3:
            {
                editor.setItalic();
            }
            break;
            case R.id.rl_editor_menu_4:
            {
                toggleColorPanel();
            }
            break;
            case R.id.rl_editor_menu_5:
            {
                editor.setUnderline();
            }
            break;
            case R.id.rl_editor_menu_6:
            {
                LinkInputDialogFragment dialog = new LinkInputDialogFragment();
                dialog.show(getFragmentManager(), "");
            }
            break;
            case R.id.rl_editor_color_1:
            {
                // Swatch n maps to index n-1 in colors and colorChecks.
                selectColor(0);
            }
            break;
            case R.id.rl_editor_color_2:
            {
                selectColor(1);
            }
            break;
            case R.id.rl_editor_color_3:
            {
                selectColor(2);
            }
            break;
            case R.id.rl_editor_color_4:
            {
                selectColor(3);
            }
            break;
            case R.id.rl_editor_color_5:
            {
                selectColor(4);
            }
            break;
            case R.id.rl_editor_color_6:
            {
                selectColor(5);
            }
            break;
            case R.id.rl_editor_color_7:
            {
                selectColor(6);
            }
            break;
            case R.id.rl_editor_color_8:
            {
                selectColor(7);
            }
            break;
            case R.id.rl_editor_color_9:
            {
                selectColor(8);
            }
            break;
            case R.id.rl_editor_color_10:
            {
                selectColor(9);
            }
            break;
            case R.id.rl_editor_color_11:
            {
                selectColor(10);
            }
            break;
            case R.id.rl_editor_color_12:
            {
                selectColor(11);
            }
            break;
            case R.id.rl_editor_color_13:
            {
                selectColor(12);
            }
            break;
            case R.id.rl_editor_color_14:
            {
                selectColor(13);
            }
            break;
            case R.id.rl_editor_color_15:
            {
                selectColor(14);
            }
            break;
            case R.id.rl_editor_color_16:
            {
                selectColor(15);
            }
            break;
        }
    }

    private void selectColor(int newColorIndex)
    {
        // The previous check is hidden before selectedColor changes; picking the same swatch again
        // hides and then reshows the same check.
        colorChecks[selectedColor].setVisibility(View.GONE);

        selectedColor = newColorIndex;
        // Looks up the color by index, so index 0 applies 0xFFFF0000.
        int color = colors[newColorIndex];

        editor.setTextColor(color);
        colorChecks[newColorIndex].setVisibility(View.VISIBLE);
    }

    /**
     * Upload state shared by uploadImage and the callbacks: uploading blocks a second upload until
     * onComplete, and requestCode tells onSuccess that the reply is an image upload.
     */
    private DownloadTask uploadTask;
    private int requestCode;
    private boolean uploading = false;

    @Override
    public void onProgress(int bytes, int progress)
    {

    }

    @Override
    public NetworkInfo getNetworkInfo()
    {
        return ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Override
    public void onError(String errMsg)
    {

    }

    public void insertLink(String link)
    {
        // Inserts the given address with a fixed label as the visible link text.
        editor.insertLink(link, "링크");
    }

    @Override
    public void onSuccess(String result)
    {
        try
        {
            JSONObject jsonR = new JSONObject(result);

            // Only replies to request 120 are handled; the payload under d is a JSON string that
            // is parsed again, and its img_url is inserted as an image with empty alt text.
            if (requestCode == 120)
            {
                jsonR = new JSONObject(jsonR.getString("d"));

                String resultCode = jsonR.getString("ResultCode");

                if (resultCode.equals("0000"))
                {
                    editor.insertImage(jsonR.getString("img_url"), "");
                }
                else
                {
                    Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception e)
        {
            // Errors are only logged, so a malformed reply leaves the editor unchanged and the
            // user is not told.
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete()
    {
        // Clears the flag so the next picked image can be uploaded.
        uploading = false;

        cancelTask();
    }

    public void cancelTask()
    {
        if (uploadTask != null)
        {
            uploadTask.cancel(true);
        }
    }

    private void uploadImage(String src)
    {
        try
        {
            // A second pick while an upload is running is dropped rather than queued.
            if (uploading == true)
            {
                return;
            }

            cancelTask();

            uploading = true;
            requestCode = 120;

            String[] paramKey = new String[]{"enc_key", "mem_key", "ImageData"};
            // DownloadTask uploads the file at this local path as ImageData, together with the
            // session keys.
            String[] paramValue = new String[]{user.getEncKey(this), user.getStoredMemKey(this), src};
            uploadTask = new DownloadTask(this, paramKey, paramValue);
            // ApiHelper builds the endpoint path from code 120.
            uploadTask.execute(ApiHelper.buildApiPath(requestCode));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // This requestCode parameter is the activity request code, 256 for the gallery; it hides
        // the field of the same name, which holds the upload code 120.
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            case 256:
            {
                if (resultCode == RESULT_OK && intent != null && intent.hasExtra("intent_gallery_image_path_list"))
                {
                    String[] paths = intent.getStringArrayExtra("intent_gallery_image_path_list");

                    // Only the first path is used, since the gallery was opened with a maximum of
                    // one; an empty array or an empty first path uploads nothing.
                    if (paths.length > 0 && paths[0].length() > 0)
                    {
                        uploadImage(paths[0]);
                    }
                }
            }
            break;
        }
    }
}
