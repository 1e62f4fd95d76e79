/*
 * Edits the comment text of a single timesheet in a dialog, by typing or by speech recognition,
 * and writes the text back into that timesheet so the pager adapter can redraw it. Speech input
 * needs the record-audio permission; once it is granted, the current text is saved into the
 * timesheet and listening starts, and partial and final results are appended after that saved
 * text. The Done button stores the field's text even when it is empty, while pausing stores it
 * only when it is non-empty. The recognizer created in onCreateView is destroyed in onDestroy.
 */
package com.drarodex.myworktime.timesheet;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.TimeSheet;
import com.github.zagum.speechrecognitionview.RecognitionProgressView;
import com.github.zagum.speechrecognitionview.adapters.RecognitionListenerAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class CommentDialog extends DialogFragment {

	private TimeSheet comment;
	private PagerAdapter pagerAdapter;
	private EditText commentEt;
	private SpeechRecognizer speechRecognizer;
	private RecognitionProgressView recognitionProgressView;
	/**
	 * Request code matched in onRequestPermissionsResult to recognise this permission request.
	 */
	private final int MY_PERMISSIONS_RECORD_AUDIO = 99;
	
	public CommentDialog() {
		super();
	}
	
	/**
	 * Keeps references to the caller's timesheet and pager adapter, so edits land directly in the
	 * caller's data.
	 */
	public CommentDialog(TimeSheet comment,PagerAdapter pagerAdapter) {
		super();
		this.comment = comment;
		this.pagerAdapter = pagerAdapter;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Empty text is not saved on pause, so a cleared field keeps the previous comment unless
		// Done is pressed.
		if(comment != null && !TextUtils.isEmpty(commentEt.getText())) {
			comment.setComments(commentEt.getText().toString());
			pagerAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		speechRecognizer.destroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A dialog re-created without its timesheet dismisses itself, though the view is still
		// built below.
		if(comment == null) {
			this.dismiss();
		}
		View view = inflater.inflate(R.layout.comment_dialog, container, false);
		Button done = (Button) view.findViewById(R.id.commentDoneBtn);
		commentEt = (EditText) view.findViewById(R.id.commentEt);
		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
		recognitionProgressView = (RecognitionProgressView) view.findViewById(R.id.recognition_view);
		// Binding the recognizer to the progress view routes its callbacks through the listener
		// set below.
		recognitionProgressView.setSpeechRecognizer(speechRecognizer);
		int[] colors = {
				ContextCompat.getColor(getContext(), R.color.blue),
				ContextCompat.getColor(getContext(), R.color.red),
				ContextCompat.getColor(getContext(), R.color.darkblue),
				ContextCompat.getColor(getContext(), R.color.green),
				ContextCompat.getColor(getContext(), R.color.red)
		};
		recognitionProgressView.setColors(colors);
		recognitionProgressView.play();
		recognitionProgressView.setRecognitionListener(new RecognitionListenerAdapter(){
			@Override
			public void onResults(Bundle results) {
				showResults(results);
				// The progress view stays visible for one second after the final result and then
				// hides.
				recognitionProgressView.postDelayed(() -> recognitionProgressView.setVisibility(View.GONE), 1000);
			}

			@Override
			public void onPartialResults(Bundle partialResults) {
				ArrayList<String> matches = partialResults.getStringArrayList(
						SpeechRecognizer.RESULTS_RECOGNITION);
				// Because recordAudio saved the field's text into the timesheet before listening,
				// each partial result replaces the field with that saved text plus the newest
				// phrase instead of piling phrases up: saved "late" with partial "meeting" shows
				// "late meeting".
				String text = comment.getComments().toString()+" "+matches.get(matches.size() - 1);
				commentEt.setText(text);
			}

			@Override
			public void onError(int errorCode) {
				super.onError(errorCode);
				recognitionProgressView.setVisibility(View.GONE);
			}
		});
		// Hidden until recordAudio starts listening.
		recognitionProgressView.setVisibility(View.GONE);
		view.findViewById(R.id.btn_mic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.RECORD_AUDIO)
						== PackageManager.PERMISSION_GRANTED) {


					// Recording starts 50 ms later through the progress view's message queue
					// rather than directly inside the click.
					recognitionProgressView.postDelayed(new Runnable() {
						@Override
						public void run() {
							recordAudio();
						}
					}, 50);

				} else {
					// Asked through the fragment, so the result comes back to this dialog.
					requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
							MY_PERMISSIONS_RECORD_AUDIO);
				}
			}
		});
		done.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(comment != null) {
					comment.setComments(commentEt.getText().toString());
				}
				// The pager is refreshed even when there is no timesheet to update.
				pagerAdapter.notifyDataSetChanged();
				getDialog().cancel();
				
			}
		});
		
		getDialog().setTitle(getString(R.string.ACTIVITY_REPORT_HEADER_COMMENTS));
		if(comment != null) {
			commentEt.setText(comment.getComments());
		}
		return view;
	}

	/**
	 * Takes the first recognition candidate, appends it to the saved text and stores the result,
	 * so the next recording appends after it.
	 */
	private void showResults(Bundle results) {
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		String text = comment.getComments()+" "+matches.get(0);
		commentEt.setText(text);
		comment.setComments(commentEt.getText().toString());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_RECORD_AUDIO: {
				// An empty result array counts as a denial and shows the toast.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					recordAudio();
				} else {
					Toast.makeText(getContext(), getString(R.string.audio_record_permission_denied_msg), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Builds a free-form recognition request in the default locale with partial results enabled;
	 * saving the field first gives onPartialResults and showResults the base text to append to.
	 */
	private void recordAudio() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		comment.setComments(commentEt.getText().toString());
		speechRecognizer.startListening(intent);
		recognitionProgressView.setVisibility(View.VISIBLE);
	}
}
