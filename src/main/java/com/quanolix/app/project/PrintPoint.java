/*
 * Renders a form point's HTML template, with each tag replaced by another point's escaped
 * attachment text, in an off-screen WebView. It then either hands the page to the system print
 * service, or lays it out and writes it as an A4 PDF that is shared through a send chooser. A
 * click starts the job in startPrint, and PrintWebViewClient waits for the page to load. On the
 * PDF path, PdfLayoutCallback and PdfWriteCallback chain the adapter's layout and write steps,
 * each posting its result back through the shared handler. The webView field marks the single
 * active job: each callback compares its own WebView with it to drop results from a job that was
 * reset.
 */
package com.quanolix.app.project;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quanolix.app.R;
import com.quanolix.app.activities.Application;
import com.quanolix.app.activities.MessageDialog;
import com.quanolix.app.utils.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.core.HexCodec;
import app.core.LanguageManager;
import printcompat.LayoutCallbackBase;
import printcompat.WriteCallbackBase;
import app.relay.Session;

public final class PrintPoint extends FormField implements View.OnClickListener {
	
	private final String fileName;
	private final String emailTo;
	private final String emailSubject;
	private final String emailBody;
	private final String templateText;
	/**
	 * Handler bound to the constructing thread's looper; layout and write callbacks post their
	 * run() here, and resetPrint drops anything still queued.
	 */
	private final Handler handler = new Handler();
	
	private Button printButton;
	private Button emailButton;

	/**
	 * Non-null only while a print or PDF job is in progress; its identity is the token callbacks
	 * check to tell whether their job is still current.
	 */
	private WebView webView;

	public PrintPoint(CustomPoint point) {
		super(point);
		this.fileName = point.getString("Filename", null);
		this.emailTo = point.getString("EmailTo", null);
		this.emailSubject = point.getString("EmailSubject", null);
		this.emailBody = point.getString("EmailBody", null);
		StringBuilder sb = new StringBuilder();
		// A missing chunk contributes an empty string, and a count of 0 yields an empty template.
		int count = point.getInt("TemplateChunks", 0);
		for (int i = 0; i < count; i++) {
			sb.append(point.getString("TemplateChunk" + i, ""));
		}
		this.templateText = sb.toString();
	}

	/**
	 * Ends the current job: nulling webView makes any callback still in flight see a different
	 * WebView and discard its result, and removing queued messages stops posted runnables from
	 * running.
	 */
	private void resetPrint() {
		this.webView = null;
		this.handler.removeCallbacksAndMessages(null);
	}

	// Replaces every "<% point %>" tag in the template with the point's escaped HTML.
	private String renderTemplate() throws Exception {
		StringBuilder result = new StringBuilder();
		int fromIndex = 0;
		int length = this.templateText.length();
		int tagSeparation = 0;
		// Even passes copy literal text up to the next "<%", odd passes take the text up to "%>"
		// as a point name, and adding 2 steps over the delimiter. For "A<% x %>B" the chunks are
		// "A", then "x" rendered, then "B". When no delimiter remains, toIndex is the end and
		// fromIndex passes length, ending the loop.
		while (fromIndex < length) {
			String searchTag = tagSeparation != 0 ? "%>" : "<%";
			int indexOf = this.templateText.indexOf(searchTag, fromIndex);
			int toIndex = indexOf >= 0 ? indexOf : length;
			String chunk = this.templateText.substring(fromIndex, toIndex);
			if (tagSeparation != 0) chunk = this.renderPointHtml(chunk.trim());
			tagSeparation = tagSeparation == 0 ? 1 : 0;
			fromIndex = toIndex + 2;
			result.append(chunk);
		}
		return result.toString();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void startPrint(Context context, boolean defaultPrinter) {
		try {
			// Both strings are built before any WebView exists, so a failure here reports an error
			// without starting a job.
			String printFileName = this.buildFileName();
			String htmlText = this.renderTemplate();
			this.webView = new WebView(context);
			WebViewClient webViewClient = new PrintWebViewClient(context, printFileName, defaultPrinter);
			this.webView.setWebViewClient(webViewClient);
			String appPrefix = "content://" + context.getPackageName() + ".file/";
			// Loading is asynchronous; the job continues in PrintWebViewClient.onPageFinished.
			this.webView.loadDataWithBaseURL(appPrefix, htmlText, "text/html", null, null);
		} catch (Exception ex) {
			// Clears any half-made WebView so the in-progress check in onClick does not block the
			// next click.
			this.resetPrint();
			MessageDialog.showError(context, LanguageManager.translate("Point.Print.CannotPrintTitle"), ex.getLocalizedMessage());
		}
	}

	// Expands "%name%" tags in the file name and strips path parts, invalid characters and an HTML extension.
	@SuppressLint("SimpleDateFormat")
	private String buildFileName() {
		StringBuilder result = new StringBuilder();
		Session session = this.project.session;
		// A session not yet saved has no modified time, so the current time stands in.
		Calendar recorded = session.modified != null ? session.modified : Calendar.getInstance();
		int fromIndex = 0;
		// Text between a pair of % signs is a tag name; an unpaired % stops the scan and the rest,
		// including that %, is copied literally.
		while (true) {
			int tagStart = this.fileName.indexOf("%", fromIndex);
			if (tagStart < 0) break;
			int tagEnd = this.fileName.indexOf("%", tagStart + 1);
			if (tagEnd < 0) break;
			result.append(this.fileName.substring(fromIndex, tagStart));
			String pointNameNormalized = this.fileName.substring(tagStart + 1, tagEnd).trim();
			String pointValueString = "";
			// Reserved names are matched case-insensitively before any point lookup, so they take
			// precedence over points with the same name.
			if (pointNameNormalized.equalsIgnoreCase("uuid") || pointNameNormalized.equalsIgnoreCase("guid") || pointNameNormalized.equalsIgnoreCase("tracking_id") || pointNameNormalized.equalsIgnoreCase("_.guid")) {
				pointValueString = session.sessionId.toString().toUpperCase();
			}
			else if (pointNameNormalized.equalsIgnoreCase("recdate") || pointNameNormalized.equalsIgnoreCase(".date")) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
				pointValueString = dateFormatter.format(recorded.getTime());
			}
			else if (pointNameNormalized.equalsIgnoreCase("rectime") || pointNameNormalized.equalsIgnoreCase(".time")) {
				SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
				pointValueString = timeFormatter.format(recorded.getTime());
			}
			else if (pointNameNormalized.equalsIgnoreCase(".unitid")) {
				Application application = Application.getInstance();
				SharedPreferences preferences = application.getPreferences();
				pointValueString = preferences.getString("unit_id", "");
			}
			else {
				// Any other name is looked up as a point: a point with no value yields an empty
				// string, and an unknown name yields the translated not-found text.
				FormField point = this.project.getItem(pointNameNormalized);
				if (point != null) {
					String valueText = point.value != null ? point.value.toString() : null;
					if (valueText != null) pointValueString = valueText;
				}
				else {
					pointValueString = LanguageManager.format("Point.Formatter.NotFound", pointNameNormalized);
				}
			}
			result.append(pointValueString);
			fromIndex = tagEnd + 1;
		}
		result.append(this.fileName.substring(fromIndex));
		String finalString = result.toString();
		// Only the text after the last forward slash, and then after the last backslash, is kept,
		// so the result never contains a path separator.
		int slashIndex = finalString.lastIndexOf('/');
		if (slashIndex >= 0) finalString = finalString.substring(slashIndex + 1);
		slashIndex = finalString.lastIndexOf('\\');
		if (slashIndex >= 0) finalString = finalString.substring(slashIndex + 1);
		// For "a/b:c?.HTML" this keeps "b:c?.HTML", replaces it to "b_c_.HTML" and, matching the
		// extension case-insensitively, returns "b_c_".
		finalString = finalString.replace("*", "_").replace("?", "_").replace(":", "_").trim();
		String finalLowerString = finalString.toLowerCase();
		if (finalLowerString.endsWith(".html")) finalString = finalString.substring(0, finalString.length() - 5).trim();
		else if (finalLowerString.endsWith(".htm")) finalString = finalString.substring(0, finalString.length() - 4).trim();
		// An empty result, for example from a name that was only ".htm", falls back to "session".
		if (finalString.isEmpty()) finalString = "session";
		return finalString;
	}

	private String renderPointHtml(String text) throws Exception {
		FormField item = this.project.getItem(text);
		String result = item != null ? item.readAttachment(this.layout.getContext()) : null;
		// Ampersand is escaped first so the entities added afterwards are not escaped again. CR is
		// dropped and each LF becomes a line break, so "a<b\r\nc" becomes "a&lt;b<br>c". An
		// unknown point or a null attachment renders as nothing.
		return result != null ? result.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "").replace("\n", "<br>") : "";
	}

	@Override
	public void onClick(View view) {
		this.hideKeyboard();
		// Null buttons mean the views were cleared, and a non-null webView means a job is already
		// running, so repeated taps are ignored.
		if (this.printButton == null) return;
		if (this.project.session == null) return;
		if (this.webView != null) return;
		Context context = view.getContext();
		PackageManager packageManager = context.getPackageManager();
		if (packageManager == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && packageManager.hasSystemFeature(PackageManager.FEATURE_PRINTING)) {
			// The print button goes to the system print dialog; the email button takes the
			// PDF-and-share path.
			this.startPrint(context, view == this.printButton);
		}
		else {
			MessageDialog.showError(context, LanguageManager.translate("Point.Print.CannotPrintTitle"), "This Android device does not support printing.");
		}
	}
	
	@Override
	public View createView(Context context) {
		super.createView(context);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setBaselineAligned(false);
		linearLayout.setClipChildren(false);
		linearLayout.setClipToPadding(false);
		{
			this.printButton = new Button(context);
			this.printButton.setBackgroundResource(R.drawable.large_button);
			this.printButton.setText(LanguageManager.translate("Point.Print.OutputPrint"));
			this.printButton.setOnClickListener(this);
			// Zero width with weight 1 on both buttons splits the row evenly, and the two 4 dp
			// inner margins leave an 8 dp gap.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.rightMargin = FormField.dpToPxInt(4);
			lp.weight = 1f;
			linearLayout.addView(this.printButton, lp);
		}
		{
			this.emailButton = new Button(context);
			this.emailButton.setBackgroundResource(R.drawable.large_button);
			this.emailButton.setText(LanguageManager.translate("Point.Print.OutputEmail"));
			this.emailButton.setOnClickListener(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = FormField.dpToPxInt(4);
			lp.weight = 1f;
			linearLayout.addView(this.emailButton, lp);
		}
		this.printButton.setAllCaps(false);
		this.emailButton.setAllCaps(false);
		this.layout.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return this.layout;
	}
	
	@Override
	public void clearViews() {
		this.printButton = null;
		this.emailButton = null;
		// Resetting also abandons any running job, since its callbacks will no longer match
		// webView.
		this.resetPrint();
		super.clearViews();
	}

	/**
	 * Receives page-load events for one job's WebView and, once the HTML has loaded, starts either
	 * printing or PDF layout.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private final class PrintWebViewClient extends WebViewClient {
		private final Context context;
		private final String fileName;
		private final boolean defaultPrinter;
		
		public PrintWebViewClient(Context context, String fileName, boolean defaultPrinter) {
			this.context = context;
			this.fileName = fileName;
			this.defaultPrinter = defaultPrinter;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Ignores pages from a WebView that is no longer the current job.
			if (PrintPoint.this.webView != view) return;
			boolean startedLayout = false;
			PrintDocumentAdapter adapter = null;
			try {
				// From Lollipop the adapter is given the job name as its document name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					adapter = PrintPoint.this.webView.createPrintDocumentAdapter(this.fileName);
				}
				else {
					adapter = PrintPoint.this.webView.createPrintDocumentAdapter();
				}
				if (!this.defaultPrinter) {
					// Render the page to a PDF file for sharing instead of sending it to a printer.
					PrintAttributes.Builder pab = new PrintAttributes.Builder();
					pab.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
					pab.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
					pab.setResolution(new PrintAttributes.Resolution("RES", "RES", 600, 600));
					// onStart must precede onLayout; startedLayout records it so the catch calls
					// onFinish only on an adapter that was started.
					adapter.onStart();
					startedLayout = true;
					PdfLayoutCallback layoutCallback = new PdfLayoutCallback(this.context, PrintPoint.this.webView, this.fileName + ".pdf", adapter);
					// No previous attributes are passed since this is the first layout. Returning
					// here skips resetPrint, so the job stays active until the callback chain ends
					// it.
					adapter.onLayout(null, pab.build(), new CancellationSignal(), layoutCallback, new Bundle());
					return;
				}
				else {
					PrintManager printManager = (PrintManager) this.context.getSystemService(Context.PRINT_SERVICE);
					// The print service drives the adapter from here on, so the job is reset right
					// after handing it over.
					if (printManager != null) printManager.print(PrintPoint.this.name, adapter, null);
				}
			}
			catch (Exception ex) {
				if (adapter != null && startedLayout) {
					try {
						adapter.onFinish();
					}
					catch (Throwable t) {
					}
				}
				MessageDialog.showError(this.context, LanguageManager.translate("Point.Print.CannotPrintTitle"), ex.getLocalizedMessage());
			}
			PrintPoint.this.resetPrint();
		}
	}

	/**
	 * Collects the adapter's layout result and, on the handler, either aborts or opens a temporary
	 * PDF in the cache directory and starts the write step.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private final class PdfLayoutCallback extends LayoutCallbackBase implements Runnable {
		private final Context context;
		private final WebView webView;
		private final String jobName;
		private final PrintDocumentAdapter adapter;
		
		private boolean laidOut; 
		private CharSequence layoutError;
		
		public PdfLayoutCallback(Context context, WebView webView, String jobName, PrintDocumentAdapter adapter) {
			this.context = context;
			this.webView = webView;
			this.jobName = jobName;
			this.adapter = adapter;
		}
		
		@Override
		public void onLayoutCancelled() {
			handler.post(this);
		}

		@Override
		public void onLayoutFailed(CharSequence error) {
			this.layoutError = error;
			handler.post(this);
		}

		@Override
		public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
			// laidOut stays false on cancel and failure, which run() treats as an abort; every
			// outcome is handled by posting to the handler.
			this.laidOut = true;
			handler.post(this);
		}
		
		@Override
		public void run() {
			// For a stale job only the adapter is finished; shared state and the error dialog are
			// touched only while this job is still current. A cancel leaves layoutError null, so
			// it ends without a message.
			if (webView != PrintPoint.this.webView || !this.laidOut) {
				try {
					this.adapter.onFinish();
				}
				catch (Throwable t) {
				}
				if (webView == PrintPoint.this.webView) {
					resetPrint();
					if (this.layoutError != null) MessageDialog.showError(this.context, LanguageManager.translate("Point.Print.CannotPrintTitle"), this.layoutError);
				}
				return;
			}
			// The millisecond timestamp keeps successive temporary files apart.
			File file = new File(this.context.getCacheDir(), "print" + System.currentTimeMillis() + ".pdf");
			ParcelFileDescriptor pfd = null;
			try {
				// Creates or truncates the file and opens it read-write for the adapter to write
				// into.
				int openFlags = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE;
				pfd = ParcelFileDescriptor.open(file, openFlags);
				PdfWriteCallback writeCallback = new PdfWriteCallback(this.context, webView, this.jobName, this.adapter, file);
				this.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, pfd, new CancellationSignal(), writeCallback);
			}
			catch (Exception ex) {
				try {
					this.adapter.onFinish();
				}
				catch (Throwable t) {
				}
				if (pfd != null) {
					try {
						pfd.close();
					}
					catch (Exception ex2) {
					}
					file.delete();
				}
				resetPrint();
				MessageDialog.showError(this.context, LanguageManager.translate("Point.Print.CannotPrintTitle"), ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * Receives the write result, then on the handler moves the PDF into the shared-file cache and
	 * offers it through a send chooser with optional recipients, subject and body.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private final class PdfWriteCallback extends WriteCallbackBase implements Runnable {
		private final Context context;
		private final WebView webView;
		private final String jobName;
		private final PrintDocumentAdapter adapter;
		private final File tempFile;
		
		private boolean finished; 
		private CharSequence error;
		
		public PdfWriteCallback(Context context, WebView webView, String jobName, PrintDocumentAdapter adapter, File tempFile) {
			this.context = context;
			this.webView = webView;
			this.jobName = jobName;
			this.adapter = adapter;
			this.tempFile = tempFile;
		}
		
		@Override
		public void onWriteCancelled() {
			handler.post(this);
		}

		@Override
		public void onWriteFailed(CharSequence error) {
			this.error = error;
			handler.post(this);
		}

		@Override
		public void onWriteFinished(PageRange[] pages) {
			this.finished = true;
			handler.post(this);
		}
		
		@Override
		public void run() {
			try {
				// The adapter is finished on every outcome before anything else.
				this.adapter.onFinish();
			}
			catch (Throwable t) {
			}
			// A stale job only discards its temporary file.
			if (webView != PrintPoint.this.webView) {
				this.tempFile.delete();
				return;
			}
			// From here on the job is over whether or not the PDF was written, so a new click can
			// start another.
			resetPrint();
			if (!this.finished) {
				this.tempFile.delete();
				if (this.error != null) MessageDialog.showError(this.context, LanguageManager.translate("Point.Print.CannotPrintTitle"), this.error);
				return;
			}
			FileInputStream fis = null;
			Uri emailPdfUri;
			try {
				// The cached file is keyed by a hash of the PDF content and its name.
				MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
				byte[] buffer = new byte[65536];
				fis = new FileInputStream(this.tempFile);
				int sizeRead = 0;
				while (true) {
					int read = fis.read(buffer);
					if (read < 1) break;
					messageDigest.update(buffer, 0, read);
					sizeRead += read;
				}
				fis.close();
				// Hashing the job name after the content gives the same PDF under a different name
				// its own cache entry.
				messageDigest.update(this.jobName.getBytes());
				String fileHash = HexCodec.encodeHex(messageDigest.digest());
				File cachedFile = FileProvider.prepareCacheFile(this.context, fileHash, this.jobName, "application/pdf", sizeRead);
				if (cachedFile == null) throw new Exception("Unable to write to cache directory.");
				// An existing entry with the same hash is reused and the new temporary copy is
				// dropped; otherwise the temporary file is moved into place.
				if (cachedFile.exists()) {
					this.tempFile.delete();
				}
				else if (!this.tempFile.renameTo(cachedFile)) {
					throw new Exception("Unable to rename temporary PDF file.");
				}
				Uri.Builder uriBuilder = FileProvider.getFileUri(this.context, fileHash).buildUpon();
				// The sanitized job name is appended as the last path segment of the shared URI.
				emailPdfUri = uriBuilder.appendPath(FileProvider.sanitizeFileName(this.jobName)).build();
			}
			catch (Exception ex) {
				if (fis != null) {
					try {
						fis.close();
					}
					catch (Exception ex2) {
					}
				}
				this.tempFile.delete();
				MessageDialog.showError(this.context, LanguageManager.translate("Point.Print.CannotPrintTitle"), ex.getLocalizedMessage());
				return;
			}

			Intent sendPdf = new Intent(Intent.ACTION_SEND);
			sendPdf.putExtra(Intent.EXTRA_STREAM, emailPdfUri);
			sendPdf.setType("application/pdf");
			// Grants the receiving app read access to the content URI.
			sendPdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			if (PrintPoint.this.emailTo != null) {
				String emailToStr = PrintPoint.this.project.expandTemplate(PrintPoint.this.emailTo, null);
				if (!emailToStr.isEmpty()) {
					ArrayList<String> emailTo = new ArrayList<String>();
					// Recipients are separated by semicolons, and only trimmed entries containing
					// "@" are kept, so "a@x; bob ;c@y" gives a@x and c@y.
					String[] emailToSplit = emailToStr.split(";");
					for (String iEmailTo : emailToSplit) {
						iEmailTo = iEmailTo.trim();
						if (iEmailTo.contains("@")) emailTo.add(iEmailTo);
					}
					if (!emailTo.isEmpty()) sendPdf.putExtra(Intent.EXTRA_EMAIL, emailTo.toArray(new String[0]));
				}
			}
			if (PrintPoint.this.emailSubject != null) {
				String emailSubject = PrintPoint.this.project.expandTemplate(PrintPoint.this.emailSubject, null);
				// An expansion that comes out empty adds no extra.
				if (!emailSubject.isEmpty()) sendPdf.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			}
			if (PrintPoint.this.emailBody != null) {
				String emailBody = PrintPoint.this.project.expandTemplate(PrintPoint.this.emailBody, null);
				if (!emailBody.isEmpty()) sendPdf.putExtra(Intent.EXTRA_TEXT, emailBody);
			}

			try {
				// The job name is used as the chooser title.
				this.context.startActivity(Intent.createChooser(sendPdf, this.jobName));
			}
			catch (Exception ex2) {
				MessageDialog.showError(this.context, LanguageManager.translate("Point.Print.CannotPrintTitle"), ex2.getLocalizedMessage());
			}
		}
	}
}
