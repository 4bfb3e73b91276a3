package com.quanolix.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.quanolix.app.R;
import com.quanolix.app.project.FormField;
import com.quanolix.app.project.FormField.ItemKey;
import com.quanolix.app.project.Project;

import app.core.GpsLocationManager;
import app.core.LanguageManager;
import app.relay.Session;
import app.relay.SessionStore;
import ui.ActivityResultListener;
import views.PageScrollView;
import views.PageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SessionActivity extends BaseActivity {

	private final Handler handler = new Handler();
	private final ActivityResultRegistry resultRegistry = new ActivityResultRegistry();
	private Project project;
	private int pageIndex;
	private List<ItemKey> acknowledgedPoints = new ArrayList<ItemKey>();
	private boolean initialized;
	private FrameLayout pageContainer;
	private long lastSaveTime;
	private PageView currentPageView;

	private PageView exitingPageView;
	private Button nextButton;
	private Button previousButton;
	private Button finishButton;

	private String redirectUrl;
	private int pendingPageIndex = -1;

	private final class ContinueChoiceListener implements MessageDialog.ButtonListener {
		private final ItemKey point;
		private final boolean keepGoing;

		public ContinueChoiceListener(ItemKey point, boolean keepGoing) {
			this.point = point;
			this.keepGoing = keepGoing;
		}

		@Override
		public void onButtonClick(int whichButton) {
			// Answers arriving after onDestroy has dropped the page are ignored.
			if (currentPageView == null) {
				return;
			} else if (keepGoing) {
				// Retries the interrupted navigation or finish. The retry checks again, skips
				// acknowledged points and may prompt for the next one.
				acknowledgedPoints.add(point);

				if (pendingPageIndex >= 0) {
					goToPage(pendingPageIndex);
				} else {
					tryFinish();
				}
			} else {
				// Declining forgets every acknowledgement, so all points are asked about again on
				// the next attempt.
				acknowledgedPoints.clear();
				point.item.scrollToView();
			}
		}
	}

	private final class PageExitListener implements Animation.AnimationListener, Runnable {
		private final PageView page;

		public PageExitListener(PageView page) {
			this.page = page;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Removal is deferred to a later message instead of being done inside the animation
			// callback.
			handler.post(this);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void run() {
			// showPage may already have destroyed and replaced the exiting page before this posted
			// task runs, so only the page that is still exiting is cleaned up, and a newer one is
			// never cleared.
			if (page != exitingPageView) {
				return;
			}

			try {
				page.destroy();
				pageContainer.removeView((View) page.getParent());
			} catch (Exception e) {
			}

			exitingPageView = null;
		}
	}

	/**
	 * Save the session and set the activity result before finishing.
	 */
	@Override
	public void finish() {
		saveSession(true);
		super.finish();
	}

	private void saveSession(boolean asFinished) {
		if (!initialized) {
			if (asFinished) {
				setResult(Activity.RESULT_CANCELED);
			}

			return;
		}

		// Commits the page values before the session is built, without checking required points.
		tryLeavePage(true);
		Session session = project.finishSession();

		if (session == null) {
			if (asFinished) {
				setResult(Activity.RESULT_CANCELED);
			}

			return;
		} else if (project.isReadOnly()) {
			if (asFinished) {
				setResult(Activity.RESULT_CANCELED);
			}

			return;
		}

		int status = 0;
		SharedPreferences preferences = Application.getInstance().getPreferences();
		String action = getIntent().getAction();

		// Sessions opened with an action ending in ".OPEN_SESSION" follow "send_old"; all others
		// follow "send_new".
		if ((action != null && action.endsWith(".OPEN_SESSION") ? preferences.getBoolean("send_old", false) : preferences.getBoolean("send_new", false))) {
			// Flag the session to be sent
			status |= 2;
		}

		session.modified = Calendar.getInstance();
		SessionStore store = project.getContent();

		if (!store.isDeleted()) {
			store.store(session, status);
		}

		// The send flag chooses between RESULT_FIRST_USER and RESULT_OK, even when a deleted store
		// skipped the write.
		if (asFinished) {
			if ((status & 2) != 0) {
				setResult(Activity.RESULT_FIRST_USER);
			} else {
				setResult(Activity.RESULT_OK);
			}
		}
	}

	/**
	 * Start an activity and route its result to the given listener.
	 */
	public void startActivityWithCallback(Intent intent, ActivityResultListener callback) {
		// Codes start at 2 because the counter starts at 1 and is pre-added to: the first call
		// uses 2 and leaves the counter at 2. The listener is held weakly, so its result is
		// dropped if nothing else keeps it alive.
		int requestCode = 1 + resultRegistry.nextRequestCode++;
		resultRegistry.callbacks.put(requestCode, new WeakReference<ActivityResultListener>(callback));
		startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean moveToNext() {
		if (nextButton.isEnabled()) {
			onClick(nextButton);
			return true;
		}

		return false;
	}

	@Override
	public boolean moveToPrevious() {
		if (previousButton.isEnabled()) {
			onClick(previousButton);
			return true;
		}

		return false;
	}

	public void tryFinish() {
		if (tryLeavePage(false)) {
			finish();
		} else {
			// Clears any remembered page, so a later "Yes" answer finishes instead of navigating.
			pendingPageIndex = -1;
		}
	}

	/**
	 * Try to leave the current page. If required points are left incomplete and
	 * the session is not read-only, consult the user about continuing without
	 * these points. Resets the point list when the page is left.
	 */
	private boolean tryLeavePage(boolean finished) {
		if (currentPageView == null) {
			return true;
		} else if (!finished && !project.isReadOnly() && !checkRequiredPoints()) {
			return false;
		}

		currentPageView.commitValues();
		acknowledgedPoints.clear();
		return true;
	}

	/**
	 * Find an incomplete required point on the current page that the user has
	 * not yet acknowledged, preferring hard required points, and prompt the user
	 * to continue or not.
	 * 
	 * @return true if there is no such point
	 */
	private boolean checkRequiredPoints() {
		ItemKey target = null;

		for (ItemKey point : currentPageView.getIncompletePoints()) {
			if (acknowledgedPoints.contains(point)) {
				continue;
			} else if (target == null) {
				target = point;
			} else if (!target.item.sensitive && point.item.sensitive) {
				target = point;
				break;
			}
		}

		if (target == null) {
			return true;
		}

		MessageDialog dialog = new MessageDialog(this, "Data Problem");
		StringBuilder builder = new StringBuilder();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		builder.append(target.key == null ? LanguageManager.format("Point.Required1", target.item.getText()) : LanguageManager.format("Point.Required3", target.item.getText(), target.key));
		builder.append("\n\n");

		if (target.item.sensitive) {
			builder.append(LanguageManager.translate("Point.ContinueHard"));
			dialog.setCancelButton(LanguageManager.translate("System.OK"), new ContinueChoiceListener(target, false));
		} else {
			builder.append(LanguageManager.translate("Point.ContinueSoft"));
			dialog.setYesButton(LanguageManager.translate("System.Yes"), new ContinueChoiceListener(target, true));
			dialog.setCancelButton(LanguageManager.translate("System.No"), new ContinueChoiceListener(target, false));
		}

		dialog.setMessage(builder.toString());
		dialog.show();

		target.item.scrollToView();
		return false;
	}

	/**
	 * Forward the activity result to the listener registered for the request
	 * code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		WeakReference<ActivityResultListener> reference = resultRegistry.callbacks.get(requestCode);

		if (reference != null) {
			ActivityResultListener listener = reference.get();

			if (listener != null) {
				listener.onActivityResult(this, resultCode, data);
			}

			// The entry is removed even when the listener was collected, so each request code is
			// delivered at most once.
			resultRegistry.callbacks.remove(requestCode);
		}
	}

	/**
	 * Override the back button, checking required points before finishing.
	 */
	@Override
	public void onBackPressed() {
		tryFinish();
	}

	/**
	 * Handle click events, for page motion and finishing the form.
	 */
	@Override
	public void onClick(View control) {
		// While a transition is running, exitingPageView is non-null until its posted cleanup, so
		// clicks are ignored.
		if (exitingPageView != null) {
			return;
		} else if (control == previousButton) {
			// Skips hidden pages. Nothing happens if no visible page exists in that direction.
			for (int index = pageIndex - 1; index >= 0; --index) {
				if (project.pages.get(index).visible) {
					goToPage(index);
					break;
				}
			}
		} else if (control == nextButton) {
			for (int index = pageIndex + 1; index < project.pages.size(); ++index) {
				if (project.pages.get(index).visible) {
					goToPage(index);
					break;
				}
			}
		} else if (control == finishButton) {
			tryFinish();
		}
	}

	/**
	 * Load the session and the associated project, and display the session form
	 * for editing.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.session_activity);
		pageContainer = (FrameLayout) findViewById(R.id.root);
		previousButton = (Button) findViewById(R.id.previous);
		nextButton = (Button) findViewById(R.id.next);
		finishButton = (Button) findViewById(R.id.finish);

		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);

		try {
			project = Project.open(this, getIntent().getData().getSchemeSpecificPart());
		} catch (Exception e) {
			Log.e("SessionActivity", "Unable to load project.", e);
			finish();
			return;
		}

		setTitle(project.getTitle());

		String action = getIntent().getAction();
		action = action == null ? "" : action;
		String payload = getIntent().getStringExtra("sessionValues");

		/*
		 * A new session starts from the given values. Otherwise the existing
		 * session is loaded, or copied with the given values when duplicating.
		 */
		if (action.equals(getPackageName() + ".NEW_SESSION")) {
			project.loadFromJson(payload);
		} else {
			// The URI fragment holds the session id, and the scheme-specific part above holds the
			// project reference.
			UUID id = UUID.fromString(getIntent().getData().getFragment());

			try {
				Session session = project.getContent().load(project, id, true, false);

				if (session == null) {
					throw new Exception();
				} else if (action.equals(Application.getInstance().getPackageName() + ".DUPLICATE_SESSION")) {
					Application.getInstance().setState(SessionStore.SessionStatus.ACTIVE);
					// Edits a copy of the stored session with the payload values applied, so the
					// loaded session itself is not reused.
					project.loadValues(new Session(session), payload);
				} else {
					project.loadSession(session);
				}
			} catch (Exception e) {
				MessageDialog dialog = new MessageDialog(SessionActivity.this, "Error");
				dialog.setMessage("Session " + id.toString() + " not found on this device.");
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.withCancel(new MessageDialog.ButtonListener() {

					@Override
					public void onButtonClick(int whichButton) {
						SessionActivity.this.finish();
					}
				});
				dialog.show();
				return;
			}
		}

		// No page is current yet, so the first page is shown without animation. initialized is set
		// only afterwards, so a save before this point only cancels the result.
		showPage(true);
		initialized = true;

		String targetPage = getIntent().getStringExtra("page");

		if (targetPage != null && !targetPage.isEmpty()) {
			// Out-of-range indexes are ignored by goToPage. A non-numeric value makes parseInt
			// throw.
			goToPage(Integer.parseInt(targetPage));
		}
	}

	/**
	 * Provide a clean exit point, saving the session if required.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stores the session again without changing the activity result.
		saveSession(false);

		if (exitingPageView != null) {
			exitingPageView.destroy();
			exitingPageView = null;
		}

		if (currentPageView != null) {
			currentPageView.destroy();
			currentPageView = null;
		}

		if (redirectUrl != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setData(Uri.parse(redirectUrl));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Save the session state when the activity is paused.
	 */
	@Override
	protected void onPause() {
		project.commit();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		GpsLocationManager.getInstance(this).refresh();
	}

	/**
	 * Refresh location tracking when the activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		GpsLocationManager.getInstance(this).refresh();
	}

	public void setRedirectUrl(String url) {
		redirectUrl = url;
		// Calls the base finish directly, so the overridden finish is skipped and no result is
		// set. onDestroy still saves and then opens the URL.
		super.finish();
	}

	/**
	 * Go to the given page index. Ignored if the index is out of bounds or is
	 * the current page; remembered if the current page cannot be left yet. The
	 * project is committed at most every 30 seconds.
	 */
	public void goToPage(int targetIndex) {
		if (targetIndex < 0) {
			return;
		} else if (targetIndex >= project.pages.size()) {
			return;
		} else if (pageIndex == targetIndex) {
			return;
		} else if (!tryLeavePage(false)) {
			// Remembered so that a "Yes" answer to the required-point prompt resumes this move.
			pendingPageIndex = targetIndex;
			return;
		}

		long time = SystemClock.elapsedRealtime();

		// A zero lastSaveTime makes the first move always commit. The elapsedRealtime clock counts
		// from boot, so changes to the wall clock do not affect the 30-second spacing.
		if (lastSaveTime == 0 || time - lastSaveTime > 30000) {
			lastSaveTime = time;
			project.commit();
		}

		boolean forward = targetIndex > pageIndex;
		pageIndex = targetIndex;
		showPage(forward);
	}

	/**
	 * Used to display page transitions. The current view is swapped out and
	 * becomes the old view, replacing any earlier old view. A new view is
	 * loaded for the current page index and shown in an animation, and the
	 * navigation buttons are updated.
	 */
	private void showPage(boolean forward) {
		ScrollView view = new PageScrollView(SessionActivity.this);
		PageView pageView = new PageView(SessionActivity.this, project.pages.get(pageIndex));

		/*
		 * Wrap the page in a scrollable view, to allow it to focus on data
		 * fields and show the keyboard.
		 */
		view.setBackgroundColor(project.backgroundColor);
		view.addView(pageView);
		pageContainer.addView(view);

		if (currentPageView != null) {
			// An earlier page still animating out is removed at once, so the container never holds
			// more than the current, exiting and new pages.
			if (exitingPageView != null) {
				View parentView = (View) exitingPageView.getParent();
				exitingPageView.destroy();
				exitingPageView = null;
				parentView.clearAnimation();
				pageContainer.removeView(parentView);
			}

			/*
			 * Move the current page off-stage, opposite to the direction of
			 * travel, while the new page slides in.
			 */
			exitingPageView = currentPageView;
			((View) exitingPageView.getParent()).clearAnimation();

			// Moving forward slides the old page one parent width left (0 to -1) while the new one
			// enters from +1. Moving back mirrors this.
			TranslateAnimation oldAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, forward ? -1.0f : 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			TranslateAnimation newAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, forward ? 1.0f : -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

			oldAnimation.setInterpolator(interpolator);
			newAnimation.setInterpolator(interpolator);

			oldAnimation.setDuration(250);
			newAnimation.setDuration(250);

			// Keeps each page at its end position until the exiting one is removed.
			oldAnimation.setFillAfter(true);
			newAnimation.setFillAfter(true);

			oldAnimation.setAnimationListener(new PageExitListener(exitingPageView));
			((View) exitingPageView.getParent()).setAnimation(oldAnimation);
			view.setAnimation(newAnimation);
			oldAnimation.start();
			newAnimation.start();
			pageContainer.invalidate();
		}

		currentPageView = pageView;

		// These scans match the ones in onClick, so a button is enabled only when a click on it
		// would move.
		boolean hasPrevious = false;

		for (int index = pageIndex - 1; index >= 0; --index) {
			if (project.pages.get(index).visible) {
				hasPrevious = true;
				break;
			}
		}

		previousButton.setEnabled(hasPrevious);

		boolean hasNext = false;

		for (int index = pageIndex + 1; index < project.pages.size(); ++index) {
			if (project.pages.get(index).visible) {
				hasNext = true;
				break;
			}
		}

		nextButton.setEnabled(hasNext);
	}

	/**
	 * Maps request codes to weakly held listeners. The counter only grows.
	 */
	private static final class ActivityResultRegistry {
		public Map<Integer, WeakReference<ActivityResultListener>> callbacks = new HashMap<Integer, WeakReference<ActivityResultListener>>();
		public int nextRequestCode = 1;
	}

}
