/*
 * Shows a form for sending an audio recording, together with a subject, a message, contact details
 * and a category; the file path comes in the arguments. Creating the view fetches the category
 * list and waits for the reply. It then wires up the spinner, length limits and toolbar buttons,
 * restores typed text after recreation and starts a background logo download. Submit checks the
 * fields, reads the whole file, Base64-encodes it, adds a SHA-256 token derived from the station
 * call letters and posts everything as JSON through HttpPostTask before returning to the More
 * screen. That task deletes the file after success or when the activity is gone, and offers a
 * retry with the same path on failure.
 */
package com.prilano.radio.library.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link SubmitRecordingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SubmitRecordingFragment extends Fragment {
    public static final String NAME = "SubmitRecordingFragment";
    /**
     * Character limits applied to the four text fields through LengthFilter in onCreateView. Typed
     * or pasted text beyond a limit is cut off.
     */
    private static final int SUBJECT_TEXT_LENGTH_LIMIT = 60;
    private static final int MESSAGE_TEXT_LENGTH_LIMIT = 180;
    private static final int EMAIL_TEXT_LENGTH_LIMIT = 60;
    private static final int PHONE_TEXT_LENGTH_LIMIT = 11;
    private static final String CATEGORY = "category";
    /**
     * Saved-state key for the file path. The arguments carry the path under a different key,
     * "audiofileurlkey".
     */
    private static final String AUDIO_FILE_PATH_KEY = "audiofilepathkey";

    /**
     * Bundle keys for the text saved in onSaveInstanceState and read back in onCreateView.
     */
    private static final String SUBJECT_KEY = "subjectkey";
    private static final String MESSAGE_KEY = "messagekey";
    private static final String EMAIL_KEY = "emailkey";
    private static final String PHONE_KEY = "phonekey";
    private EditText subjectEditText;
    private EditText messageEditText;
    private EditText emailEditText;
    private EditText phoneEditText;
    private Spinner categorySpinner;
    private ApplicationActivity activity;
    private String audioFilePath;
    Boolean stagingEnvironmentEnabledFlag;
    List<String> categoryList = new ArrayList<>();
    /**
     * Text of the last selected category, sent as the category field. It stays empty if no item is
     * ever selected, as when the category list is empty.
     */
    String selectedItemText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        activity = (ApplicationActivity) getActivity();
        // Path of the recording to upload. When a saved instance state is present, its path
        // replaces this one further down.
        audioFilePath = arguments.getString("audiofileurlkey");

        View rootView = inflater.inflate(R.layout.submit_recording_fragment, container, false);


        // The stored colour is hex digits without a '#', which is added here, so "1A2B3C" becomes
        // "#1A2B3C". Color.parseColor throws on any other format.
        rootView.findViewById(R.id.send_message_root_layout).setBackgroundColor(Color.parseColor("#" + activity.station.mobileBackgroundColour));

        View termsAndConditionRootLayout = rootView.findViewById(R.id.termsAndConditionRootLayout);
        View textView = termsAndConditionRootLayout.findViewById(R.id.termsAndConditionTextView);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is opened only while the activity is alive, since the click can arrive
                // after the activity has started finishing.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_and_condition_url))));
            }
        });

        subjectEditText = rootView.findViewById(R.id.subject_edittext);
        messageEditText = rootView.findViewById(R.id.message_edittext);
        emailEditText = rootView.findViewById(R.id.email_edittext);
        phoneEditText = rootView.findViewById(R.id.phone_edittext);
        categorySpinner = rootView.findViewById(R.id.categorySpinner);

        stagingEnvironmentEnabledFlag = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("StagingEnvironment_Enabled", false);

        //Deleting existing list items
        categoryList.clear();
        // Replaces the list with a new one from getCategories, which returns only after the
        // request ends. The spinner is therefore built from every item received, or from an empty
        // list.
        categoryList = getCategories();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, categoryList) {
            @Override
            public boolean isEnabled(int position) {
                // Every category, including the first, can be picked.
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        // Change the Spinner drop down elements style using this:
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        categorySpinner.setAdapter(dataAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Stores the item text at the chosen position; submitAudioFileToServer sends it as
                // the category.
                selectedItemText = (String) parentView.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        rootView.findViewById(R.id.tool_bar_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the form without submitting, and the recording file is not deleted.
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
        });

        rootView.findViewById(R.id.tool_bar_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // A failed check does nothing and shows no message, so the form stays open for
                    // editing.
                    if (validateTextFields()) {
                        submitAudioFileToServer();
                    }
                } catch (IOException e) {
                    activity.showDialogWithMessage(getString(R.string.dialog_error_message), getString(R.string.dialog_error_message), false);
                    activity.getSupportFragmentManager().popBackStackImmediate();
                }
            }
        });

        // Text typed before recreation is put back, and the saved path replaces the argument path.
        // A missing path key gives null.
        if (savedInstanceState != null) {
            subjectEditText.setText(savedInstanceState.getString(SUBJECT_KEY, ""));
            messageEditText.setText(savedInstanceState.getString(MESSAGE_KEY, ""));
            emailEditText.setText(savedInstanceState.getString(EMAIL_KEY, ""));
            phoneEditText.setText(savedInstanceState.getString(PHONE_KEY, ""));
            audioFilePath = savedInstanceState.getString(AUDIO_FILE_PATH_KEY, null);
        }

        InputFilter[] subjectFilter = new InputFilter[1];
        subjectFilter[0] = new InputFilter.LengthFilter(SUBJECT_TEXT_LENGTH_LIMIT);
        subjectEditText.setFilters(subjectFilter);

        InputFilter[] messageFilter = new InputFilter[1];
        messageFilter[0] = new InputFilter.LengthFilter(MESSAGE_TEXT_LENGTH_LIMIT);
        messageEditText.setFilters(messageFilter);

        InputFilter[] emailFilter = new InputFilter[1];
        emailFilter[0] = new InputFilter.LengthFilter(EMAIL_TEXT_LENGTH_LIMIT);
        emailEditText.setFilters(emailFilter);

        InputFilter[] phoneFilter = new InputFilter[1];
        phoneFilter[0] = new InputFilter.LengthFilter(PHONE_TEXT_LENGTH_LIMIT);
        phoneEditText.setFilters(phoneFilter);

        // The logo loads in the background. On any failure, the image view keeps whatever its
        // layout gives it.
        new DownloadImageTask((ImageView) rootView.findViewById(R.id.logo_imageview)).execute(activity.station.invertedHiResLogoImageUrl);
        return rootView;
    }


    /**
     * Blocks the calling thread on the latch until the OkHttp callback runs. Network failure, a
     * non-200 response or an interrupt gives an empty list. A JSON or read error partway through
     * keeps the items already added.
     */
    private List<String> getCategories() {
        OkHttpClient client = new OkHttpClient();

        List<String> categoryItems = new ArrayList<>();
        try {
            Request categoriesRequest = new Request.Builder()
                    .url(activity.category_url)
                    .build();

            // The latch has a count of one and each callback counts down once, so await returns
            // after either callback ends; onFailure must keep its countDown. The latch also makes
            // the items added on OkHttp's thread visible to this thread after await.
            final CountDownLatch latch = new CountDownLatch(1);
            Call categoriesCall = client.newCall(categoriesRequest);
            categoriesCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    latch.countDown();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        try {
                            String output = response.body().string();
                            JSONObject json = new JSONObject(output);
                            JSONArray categories = json.getJSONArray("data");
                            for (int i = 0; i < categories.length(); i++) {
                                // Each entry of the "data" array is read as a string, so
                                // {"data":["News","Music"]} gives two categories in that order.
                                categoryItems.add(categories.getString(i));
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                    latch.countDown();
                }
            });
            // Wait until the request has finished
            latch.await();
            return categoryItems;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the typed text and the file path so onCreateView can restore them after the
        // fragment is recreated.
        outState.putString(SUBJECT_KEY, subjectEditText.getText().toString());
        outState.putString(MESSAGE_KEY, messageEditText.getText().toString());
        outState.putString(EMAIL_KEY, emailEditText.getText().toString());
        outState.putString(PHONE_KEY, phoneEditText.getText().toString());
        outState.putString(AUDIO_FILE_PATH_KEY, audioFilePath);
    }

    public static Fragment newInstance(Bundle args) {
        SubmitRecordingFragment fragment = new SubmitRecordingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * True only when the subject and message are both non-empty and at least one of email or phone
     * is. For example, subject "Hi", message "Song request", empty email and phone "5551234"
     * passes; clearing the phone as well makes it fail.
     */
    public boolean validateTextFields() {
        return !TextUtils.isEmpty(subjectEditText.getText())    &&
                !TextUtils.isEmpty(messageEditText.getText())   &&
                (      !TextUtils.isEmpty(emailEditText.getText()) ||
                       !TextUtils.isEmpty(phoneEditText.getText())    );
    }

    public void submitAudioFileToServer() throws IOException {
        File audiofile = new File(audioFilePath);

        if(audiofile.exists()) {
            try (FileInputStream inputStream = new FileInputStream(audiofile)) {
                // Array sizes are limited to int, so a longer file is rejected with an
                // IOException, which the submit listener turns into an error dialog.
                if (audiofile.length() > Integer.MAX_VALUE) {
                    throw new IOException("File size was too large");
                }

                int audiofileSize = (int) audiofile.length();
                final byte[] buffer = new byte[audiofileSize];
                // The whole file goes into one byte array of its exact size. It is then
                // Base64-encoded with the DEFAULT flag, which breaks the output into lines.
                inputStream.read(buffer, 0, buffer.length);
                String encodedAudioData = Base64.encodeToString(buffer, Base64.DEFAULT);
                //assembling token
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // The whole salted string, call letters and salt alike, is lowercased before
                // hashing, so the token does not depend on the case of the call letters.
                String saltedCallLetters = activity.station.callLetters+"YOUR_TOKEN_SALT";
                md.update(saltedCallLetters.toLowerCase().getBytes(StandardCharsets.UTF_8));
                byte[] digest = md.digest();
                // BigInteger with sign 1 treats the digest as a positive number, and %064x pads it
                // with zeros to 64 hex digits. Without the padding, a digest whose first byte is
                // 0x00 would print only 62 digits.
                String hexToken = String.format("%064x", new BigInteger(1, digest));

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("subject", subjectEditText.getText().toString());
                jsonObject.put(CATEGORY, selectedItemText);
                jsonObject.put("message", messageEditText.getText().toString());
                jsonObject.put("email", emailEditText.getText().toString());
                jsonObject.put("phone_number", phoneEditText.getText().toString());
                jsonObject.put("recording", encodedAudioData);
                jsonObject.put("vn_token", hexToken);
                jsonObject.put("station_id",activity.station.id);
                jsonObject.put("station_name",activity.station.callLetters);

                MediaType JSON = MediaType.parse("application/json; charset=UTF-8");
                RequestBody body = RequestBody.create(JSON, jsonObject.toString());

                Request uploadRequest = new Request.Builder()
                        .url(activity.audio_upload_to_server_url)
                        .post(body)
                        .build();

                // The upload runs in the background and is given only the activity and the path.
                // The form is popped right after, so the result is reported through the activity,
                // not this fragment.
                new HttpPostTask(activity, audioFilePath).execute(uploadRequest);

                //Go back to "More" fragment page
                activity.popBackStackUntilTag(MoreFragment.NAME);

            } catch (NoSuchAlgorithmException | JSONException e) {
                activity.showDialogWithMessage(getString(R.string.dialog_error_message), getString(R.string.dialog_error_message), false);
            }
        } else {
            // If no file exists at the path, nothing is sent and the form stays open.
            activity.showDialogWithMessage(getString(R.string.audio_file_missing_error_title_message), getString(R.string.audio_file_missing_error_message), false);
        }

    }

    /**
     * Holds the activity weakly, plus the path, so the result can be handled after this fragment
     * is gone.
     */
    private static class HttpPostTask extends AsyncTask<Request, Void, Response> {

        private WeakReference<ApplicationActivity> appActivity;
        private String audioFilePath;

        private HttpPostTask(ApplicationActivity activity, String audioFilePath) {
            appActivity = new WeakReference<>(activity);
            this.audioFilePath = audioFilePath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Response doInBackground(Request... requests) {
            try {
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)               // Timeout to establish connection
                        .writeTimeout(10, TimeUnit.SECONDS)                 // Timeout write including chunk request
                        .readTimeout(30, TimeUnit.SECONDS)                  // Timeout waiting for data
                        .build();

                // Only the first request is sent. Any exception, including a timeout, returns
                // null, which onPostExecute treats as a failed upload.
                return httpClient.newCall(requests[0]).execute();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Response result) {
            // If the activity is gone or finishing, no dialog can be shown, so the file is simply
            // deleted. Otherwise only HTTP 200 counts as success; any other code or a null
            // response shows the retry dialog.
            if (appActivity.get() != null && !appActivity.get().isFinishing() && !appActivity.get().isDestroyed()) {
                if (result != null && result.code() == HttpURLConnection.HTTP_OK) {
                    onFileUploadedSuccessfully();
                } else {
                    onFileFailedToUpload();
                }
            } else {
                deleteAudioFileIfExists();
            }
        }

        /**
         * The file is deleted before the count is incremented and the success dialog is shown.
         * This runs only after onPostExecute has checked the activity.
         */
        private void onFileUploadedSuccessfully() {
            deleteAudioFileIfExists();
            appActivity.get().incrementSubmissionCount();
            appActivity.get().showDialogWithMessage(appActivity.get().getString(R.string.alert_dialog_upload_successful_title_text), appActivity.get().getString(R.string.alert_dialog_upload_successful_message_text), false);
        }

        private void onFileFailedToUpload() {
            // The file is kept and its path passed on so the retry dialog can reuse the same
            // recording.
            appActivity.get().displayTryRecordingAgainDialog(appActivity.get().getString(R.string.alert_dialog_upload_failed_title_text), appActivity.get().getString(R.string.alert_dialog_upload_failed_message_text), audioFilePath);
        }

        /**
         * A missing file is skipped, and the result of delete is ignored.
         */
        private void deleteAudioFileIfExists() {
            File audioFile = new File(audioFilePath);

            if (audioFile.exists()) {
                audioFile.delete();
            }
        }
    }

    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Held weakly so the download does not keep the view alive. A cleared reference drops the
         * bitmap.
         */
        WeakReference<ImageView> imageView;

        private DownloadImageTask(ImageView imageView) {
            this.imageView = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap logoBitmap = null;
            // With no logo URL, nothing is fetched.
            if (urlDisplay == null) {
                return null;
            }
            try {
                URL url = new URL(urlDisplay);
                // decodeStream returns null for data that is not an image, and any exception is
                // swallowed. Both cases leave logoBitmap null and the image unchanged.
                logoBitmap = BitmapFactory.decodeStream(url.openStream());
            } catch (Exception e) {
            }
            return logoBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (imageView.get() != null && result != null) {
                imageView.get().setImageBitmap(result);
            }
        }
    }
}
