/*
 * Shows the installed projects, opens a project's session list on tap and offers deletion on long
 * press. Incoming data URIs are parsed in onNewIntent and sent by their action text to handlers
 * that delete projects or sessions, open, create, duplicate or send sessions, or open settings.
 * While an older app package is installed, updateMigrationBanner puts a banner in place of the
 * footer, and its true result makes onCreate and onResume skip list loading and intent handling.
 * Sync callbacks from the superclass add projects to a static highlight set, refresh the list and
 * post notifications. A stored crash file makes the prompt offer an error report upload.
 */
package com.quanolix.app.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolix.app.R;
import app.core.CrashReportUploader;
import app.core.LanguageManager;
import com.quanolix.app.project.Project;
import app.project.ProjectFiles;
import com.quanolix.app.project.ProjectHeader;
import app.relay.SessionStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectListActivity
   extends SessionSendActivity
   implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
      CrashReportUploader.CrashReportCallback
{
   /**
    * Prompt callback for the crash-report question built in buildPrompt. Both answers end the
    * prompt: cancel deletes the crash file and confirm starts an upload.
    */
   private final class CrashDialogListener
      implements UpdatePromptActivity.ConfirmCallback
   {
      @Override
      public void onCancel()
      {
         // Removing the file stops hasCrashFile from returning true, so buildPrompt will not ask
         // again and onCreate may auto-open a single project.
         deleteFile("crash.txt");

         hidePrompt();
      }

      @Override
      public void onConfirm()
      {
         // An upload is already running, so a second confirm must not start another one or replace
         // the reporter that onResult is waiting for.
         if (errorReporter != null)
         {
            return;
         }

         showProgress(false);

         // This activity is passed as the callback, so the result comes back through onResult,
         // which only accepts it while this reporter is still the field's value.
         errorReporter = new CrashReportUploader(ProjectListActivity.this, ProjectListActivity.this);
      }
   }

   /**
    * Holds the long-pressed entry until the user confirms. It is set with setYesButton only, so
    * buttonId is not checked.
    */
   private final class DeleteProjectListener
      implements MessageDialog.ButtonListener
   {
      private final ProjectFiles.ProjectEntry entry;

      public DeleteProjectListener(ProjectFiles.ProjectEntry entry)
      {
         this.entry = entry;
      }

      /**
       * Runs the same steps as deleteProject: close the open project, delete its session store,
       * delete the project file, then reload the list so the row disappears.
       */
      @Override
      public void onButtonClick(int buttonId)
      {
         // Also delete the session DB file.
         Project.closeProject(entry.fileName);
         SessionStore.delete(ProjectListActivity.this, entry.fileName);

         deleteFile(entry.fileName);

         refreshProjectList();
      }
   }

   private final class IgnoreMigrationListener
      implements MessageDialog.ButtonListener
   {
      /**
       * Only a Yes answer dismisses the banner. The same listener is also the dialog's No button,
       * and that answer falls through with no effect.
       */
      @Override
      public void onButtonClick(int buttonId)
      {
         if (R.id.yes == buttonId)
         {
            // Kept only in memory; updateMigrationBanner clears it again whenever the old
            // package's install state changes.
            migrationDismissed = true;
            updateMigrationBanner();
         }
      }
   }

   private final class MigrationConfirmListener
      implements MessageDialog.ButtonListener
   {
      @Override
      public void onButtonClick(int buttonId)
      {
         // Used as both the Yes and the No listener, so the id check is what keeps No from
         // starting the transfer.
         if (R.id.yes == buttonId)
         {
            startActivity(
               new Intent(
                  ProjectListActivity.this,
                  MigrationActivity.class
               )
            );
         }
      }
   }

   /**
    * Watches for full package removals so the migration banner can hide itself once the old app is
    * uninstalled. It registers in its constructor, so creating one starts listening and unregister
    * must run exactly once.
    */
   private final class PackageRemovedReceiver
      extends BroadcastReceiver
   {
      public PackageRemovedReceiver()
      {
         IntentFilter filter = new IntentFilter();

         filter.addAction("android.intent.action.PACKAGE_FULLY_REMOVED");
         // Package broadcasts carry a package URI as data; a filter with an action but no data
         // scheme would not match them.
         filter.addDataScheme("package");

         registerReceiver(this, filter);
      }

      public void unregister()
      {
         // Both callers set packageReceiver to null right after this, which keeps a second
         // unregister from happening.
         unregisterReceiver(this);
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Any full removal re-runs the install check instead of reading the removed package's
         // name from the intent.
         updateMigrationBanner();
      }
   }

   /**
    * Adapter over the shared projects list. It reads the list on every call, so callers must run
    * notifyDataSetChanged after changing the list or its entries.
    */
   private final class ProjectAdapter
      extends BaseAdapter
   {
      @Override
      public int getCount()
      {
         return projects.size();
      }

      @Override
      public Object getItem(int i)
      {
         return projects.get(i);
      }

      @Override
      public long getItemId(int i)
      {
         // The project version is used as the row id, and getView also sets it as the view id.
         return projects.get(i).version;
      }

      @Override
      public View getView(int i, View convertView, ViewGroup parent)
      {
         // Rows are recycled: a reused view keeps its old icon, text and count until the lines
         // below overwrite all three.
         if (convertView == null)
         {
            convertView = getLayoutInflater().inflate(R.layout.project_list_item, parent, false);
         }

         ProjectFiles.ProjectEntry entry = projects.get(i);

         convertView.setId(entry.version);
         // The tag holds the file name, the same key used in highlightedProjects and in the
         // project URI.
         convertView.setTag(entry.fileName);

         // Set the image.
         ((ImageView)convertView.findViewById(R.id.image)).setImageResource(
            highlightedProjects.contains(entry.fileName)
            ? R.drawable.project_alert
            : R.drawable.project
         );

         // Set the main text.
         ((TextView)convertView.findViewById(R.id.text)).setText(entry.title);

         // Set the count text.
         TextView countText = (TextView)convertView.findViewById(R.id.count);

         // Counts above zero show as a badge; zero or less blanks the text and uses INVISIBLE so
         // the row keeps its layout width.
         int count = entry.getState(ProjectListActivity.this);
         if (count > 0)
         {
            countText.setText(String.valueOf(count));
            countText.setVisibility(View.VISIBLE);
         }
         else
         {
            countText.setText("");
            countText.setVisibility(View.INVISIBLE);
         }

         return convertView;
      }
   }

   /**
    * Static, so highlights outlive a recreated activity within the process. Sync callbacks add
    * project ids and onItemClick removes the file name once the user opens the project.
    */
   private static HashSet<String> highlightedProjects;

   static
   {
      highlightedProjects = new HashSet<>();
   }

   /**
    * Non-null only while an upload is in flight; onResult, onDestroy and the confirm guard all
    * test it.
    */
   private CrashReportUploader errorReporter;

   private TextView emptyView;

   private final ProjectAdapter projectAdapter;

   /**
    * Created in the constructor so the adapter has a list before onCreate; ProjectFiles.reloadInto
    * refills this same instance.
    */
   private final ArrayList<ProjectFiles.ProjectEntry> projects;

   public ProjectListActivity()
   {
      projects = new ArrayList<ProjectFiles.ProjectEntry>();

      projectAdapter = new ProjectAdapter();
   }

   private boolean hasCrashFile()
   {
      boolean hasFile = false;

      // A missing file raises FileNotFoundException, which is an IOException, so the result is
      // false without any more checks.
      try
      {
         // Close the file immediately because the file is not needed.
         openFileInput("crash.txt").close();

         hasFile = true;
      }
      catch (IOException ex)
      {
         // Do nothing
      }

      return hasFile;
   }

   /**
    * Asks every entry whether it is stale, without stopping at the first one, and redraws the list
    * once if any answered yes.
    */
   private void refreshNewProjectMarks()
   {
      boolean refresh = false;

      for (ProjectFiles.ProjectEntry entry : projects)
      {
         if (entry.isStale())
         {
            refresh = true;
         }
      }

      if (refresh)
      {
         projectAdapter.notifyDataSetChanged();
      }
   }

   private void updateEmptyMessage()
   {
      // The translation equals its own key when no language file is loaded, or the plain English
      // default. Both cases get a longer welcome text whose first line is bold.
      String noProjects = LanguageManager.translate("Application.NoProjectsInstalled");

      // If the language file is not installed, provide a default message.
      if (noProjects.equals("Application.NoProjectsInstalled") || noProjects.equals("No projects installed"))
      {
         SpannableStringBuilder buff = new SpannableStringBuilder();

         buff.append("Welcome to Mobile Data");

         // The span covers only the heading, because it is set before the second append grows the
         // buffer.
         buff.setSpan(new StyleSpan(Typeface.BOLD), 0, buff.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

         buff.append("\n\nYou have no projects installed yet.  Install a project by connecting this device to Mobile Data Studio.");

         emptyView.setText(buff);
      }
      else
      {
         emptyView.setText(noProjects);
      }
   }

   /**
    * True when each .ppc file in private storage also exists under the assets examples folder,
    * meaning no user data would be overwritten by a transfer. Example: with a.ppc and b.ppc stored
    * and only examples/a.ppc bundled, the check fails at b.ppc and returns false.
    */
   private boolean hasOnlyExamples()
   {
      String[] candidates = fileList();

      if (candidates == null)
      {
         // A null file list, or a list with no .ppc files, counts as holding only examples.
         return true;
      }

      AssetManager assetManager = getAssets();

      for (String candidate : candidates)
      {
         if (candidate.endsWith(".ppc"))
         {
            try
            {
               if (assetManager == null)
               {
                  return false;
               }
               else
               {
                  assetManager.open("examples/" + candidate).close();
               }
            }
            catch (IOException ex)
            {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Collects project entries from a JSON array in the projects parameter and from a single
    * project parameter, lists their titles and asks before deleting. Ids whose header cannot be
    * opened are skipped silently.
    */
   private void handleDeleteProjects(Uri data)
      throws JSONException
   {
      // Kept final so the MessageDialog callback can use it.
      final ArrayList<ProjectFiles.ProjectEntry> deleted =
         new ArrayList<ProjectFiles.ProjectEntry>();

      String text = data.getQueryParameter("projects");

      String message = "Are you sure you want to remove the following projects?\n\n";

      if (text != null)
      {
         // org.json accepts = as a key separator, so the raw array text becomes the value of the
         // projects key. Example: ["g1","g2"] gives an array of two ids.
         JSONObject root = new JSONObject("{projects=" + text + "}");

         JSONArray array = root.getJSONArray("projects");

         for (int i = 0; i < array.length(); i += 1)
         {
            String guid = array.getString(i);

            ProjectHeader header = ProjectHeader.tryOpen(this, guid);
            if (header == null)
            {
               continue;
            }

            ProjectFiles.ProjectEntry entry =
               new ProjectFiles.ProjectEntry(header.getFileName(), header.getRevision(), header.getTitle());

            message += entry.title + "\n";

            deleted.add(entry);
         }
      }

      text = data.getQueryParameter("project");

      if (text != null)
      {
         ProjectHeader header = ProjectHeader.tryOpen(this, text);

         if (header != null)
         {
            ProjectFiles.ProjectEntry entry =
               new ProjectFiles.ProjectEntry(header.getFileName(), header.getRevision(), header.getTitle());

            message += entry.title + "\n";

            deleted.add(entry);
         }
      }

      // With no readable project the method returns without any dialog.
      if (deleted.size() > 0)
      {
         MessageDialog dialog = new MessageDialog(this, LanguageManager.translate("Project.ConfirmDeleteProjectTitle"));

         dialog.setMessage(message);

         dialog.withYesNoButtons(
            new MessageDialog.ButtonListener()
            {
               @Override
               public void onButtonClick(int buttonId)
               {
                  // Deletes every collected entry first and reloads the list only once at the end.
                  for (ProjectFiles.ProjectEntry entry : deleted)
                  {
                     deleteProject(entry);
                  }

                  refreshProjectList();
               }
            }
         );

         dialog.show();
      }
   }

   /**
    * Builds a confirmation that lists session ids for one project, whose title is shown in bold
    * red, then deletes them on confirm. Project.open throws when the project can't be opened, and
    * the caller catches it.
    */
   private void handleDeleteSessions(Uri data)
      throws Exception
   {
      // Kept final so the MessageDialog callback can use it.
      final ArrayList<UUID> deleted =
         new ArrayList<>();

      // The project parameter is required: Project.open and the array branch below both depend on
      // it.
      String projectGuid = data.getQueryParameter("project");

      Project project = Project.open(this, projectGuid);

      SpannableString projectTitle = new SpannableString(project.getTitle());

      projectTitle.setSpan(new ForegroundColorSpan(Color.RED), 0, project.getTitle().length(), 0);
      projectTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, project.getTitle().length(), 0);

      SpannableStringBuilder message =
         new SpannableStringBuilder();

      message.append("Are you sure you want to delete the following sessions from the project ");
      message.append(projectTitle);
      message.append("?\n");

      String text = data.getQueryParameter("sessions");

      // This is valid to handle both a single quoted guid and a normal JSON array.
      if (text != null)
      {
         // Wraps a bare id so it parses as a one-element array. Example: abc becomes ["abc"],
         // while ["a","b"] already matches, since the lazy group can stretch to a","b, and is left
         // as is.
         if (!text.matches("\\[\"(.*?)\"\\]"))
         {
            text = "[\"" + text + "\"]";
         }

         if (projectGuid != null)
         {
            JSONObject root = new JSONObject("{sessions=" + text + "}");

            JSONArray array = root.getJSONArray("sessions");

            for (int i = 0; i < array.length(); i += 1)
            {
               String sessionGuid = array.get(i).toString();

               // A malformed id makes UUID.fromString throw, which ends the method before any
               // dialog is shown.
               deleted.add(UUID.fromString(sessionGuid));

               message.append(array.get(i).toString());
               message.append("\n");
            }
         }
      }

      // A single session parameter is added on top of any list, so both forms may be used in one
      // URI.
      text = data.getQueryParameter("session");
      if (text != null)
      {
         deleted.add(UUID.fromString(text));

         message.append(text);
         message.append("\n");
      }

      if (deleted.size() > 0)
      {
         MessageDialog dialog = new MessageDialog(this, "Delete Sessions");

         dialog.setMessage(message);

         dialog.withYesNoButtons(
            new MessageDialog.ButtonListener()
            {
               @Override
               public void onButtonClick(int buttonId)
               {
                  applySessionDeletion(project, deleted);
               }
            }
         );

         dialog.show();
      }
   }

   /**
    * The app-wide state tells which list the user is looking at. From the deleted list, sessions
    * are erased for good; from anywhere else they are only moved to DELETED status.
    */
   private void applySessionDeletion(
      Project project,
      ArrayList<UUID> sessionIds
   )
   {
      SessionStore store = project.getContent();

      if (Application.getInstance().getState() ==
         SessionStore.SessionStatus.DELETED)
      {
         // Sessions already in the deleted list are removed for good.
         for (UUID guid : sessionIds)
         {
            store.deleteByGuid(guid);
         }
      }
      else
      {
         // If not deleting from the deleted states, make it deleted.
         for (UUID guid : sessionIds)
         {
            // Each id is looked up and marked in its own one-element list, so one
            // markSessionsWithStatus call is made per session.
            Long sessionId = store.getSessionId(guid);

            ArrayList<Long> sessionIdList = new ArrayList<Long>();

            sessionIdList.add(sessionId);

            store.markSessionsWithStatus(
               sessionIdList,
               SessionStore.SessionStatus.DELETED,
               SessionStore.SessionStatus.ACTIVE
            );
         }
      }
   }

   /**
    * The params query holds JSON whose duplicate field is itself a JSON array in string form, so
    * it is parsed twice. Each element starts its own session flow for its project.
    */
   private void handleDuplicateSessions(Uri data)
      throws JSONException
   {
      String text = data.getQueryParameter("params");

      if (text == null)
      {
         return;
      }

      JSONObject root = new JSONObject(text);

      JSONArray array = new JSONArray(root.getString("duplicate"));

      for(int i = 0; i < array.length(); i++){

         JSONObject object = array.getJSONObject(i);

         String sessionIds = object.getString("sessions");
         // Strips the array brackets and quotes from a one-id list. Example: ["a1"] becomes a1,
         // which then goes into the URI fragment.
         sessionIds = sessionIds.replace("[\"","").replace("\"]","");

         String projectGuid = object.getString("project");

         Intent intent = new Intent(this, SessionActivity.class);
         intent.setAction(getPackageName() + ".DUPLICATE_SESSION");
         intent.setData(Uri.fromParts("project", projectGuid, sessionIds));

         String duplicatedSessionValues = "";
         // Missing values fall back to an empty string, so the extra is always present.
         if(object.has("values")){
            duplicatedSessionValues = object.getString("values");
         }
         intent.putExtra("sessionValues", duplicatedSessionValues);

         startSessionFlow(intent);
      }
   }

   /**
    * Starts the session screen above the project's session list. A fresh flow creates a session
    * seeded from the values parameter; otherwise it opens the session named in the session
    * parameter.
    */
   private void handleSessionUri(Uri data, boolean fresh)
   {
      String projectGuid = data.getQueryParameter("project");

      Intent intent = new Intent(this, SessionActivity.class);

      if (fresh)
      {
         String values = data.getQueryParameter("values");

         intent.setAction(getPackageName() + ".NEW_SESSION");
         intent.setData(Uri.fromParts("project", projectGuid, null));
         intent.putExtra("sessionValues", values);
         intent.putExtra("Action", ".NEW_SESSION");
      }
      else
      {
         String sessionGuid = data.getQueryParameter("session");

         try
         {
            // Only checks the format: a null or malformed id throws, and that sends the user to
            // the session list.
            UUID.fromString(sessionGuid);
         }
         catch (Exception ex)
         {
            // Reset the user-state to active session.
            Application.getInstance().setState(
               SessionStore.SessionStatus.ACTIVE
            );

            // If we cannot read the session guid, send the user to the session list.
            Intent listIntent = new Intent(
               Application.getInstance().getPackageName() + ".OPEN_PROJECT",
               Uri.fromParts("project", projectGuid, null)
            );

            listIntent.setClass(this, SessionListActivity.class);

            startActivity(listIntent);

            return;
         }

         intent.setAction(getPackageName() + ".OPEN_SESSION");
         // The session guid rides as the URI fragment; Uri.fromParts gives an opaque URI of the
         // form project:guid#session.
         intent.setData(Uri.fromParts("project", projectGuid, sessionGuid));

         if (data.getQueryParameter("page") != null)
         {
            intent.putExtra("page", data.getQueryParameter("page"));
         }
      }

      startSessionFlow(intent);
   }

   /**
    * Starts two activities at once, the session list first and then the given intent, so pressing
    * back from the session returns to that project's list. The list intent reuses the session
    * intent's URI, fragment included.
    */
   private void startSessionFlow(Intent intent)
   {
      // Start the session list with the project.
      final Intent listIntent = new Intent(
         Application.getInstance().getPackageName() + ".OPEN_PROJECT",
         intent.getData()
      );

      listIntent.setClass(this, SessionListActivity.class);

      // Start the session view with the project and session.
      startActivities(new Intent[] { listIntent, intent });
   }

   private void refreshProjectList()
   {
      // Reloads into the same list instance the adapter reads, and the notify call must follow or
      // the ListView would draw stale rows.
      ProjectFiles.reloadInto(this, projects);

      projectAdapter.notifyDataSetChanged();

      // INVISIBLE rather than GONE keeps the empty message's layout space when projects exist.
      emptyView.setVisibility(projects.isEmpty() ? View.VISIBLE : View.INVISIBLE);
   }

   /**
    * The sessions parameter is an array of objects, each with an optional sessions id array and an
    * optional project id. Example: [{"project":"P","sessions":["u1","u2"]}] gives ids u1 and u2
    * and project P. When several objects name a project, the last one wins.
    */
   private void handleSendSessions(Uri data)
      throws Exception
   {
      String projectGuid = data.getQueryParameter("project");
      String text = data.getQueryParameter("sessions");

      ArrayList<UUID> sessionIds = null;
      if (text != null)
      {
         sessionIds = new ArrayList<>();

         JSONObject root = new JSONObject("{sessions=" + text + "}");

         JSONArray array = root.getJSONArray("sessions");

         for(int i = 0; i < array.length(); i++){

            JSONObject object = new JSONObject(array.get(i).toString());

            if(object.has("sessions")){
               JSONArray sessionsArray = object.getJSONArray("sessions");

               for(int j = 0; j < sessionsArray.length(); j++){
                  sessionIds.add(UUID.fromString(sessionsArray.getString(j)));
               }
            }

            if(object.has("project")){
               projectGuid = object.getString("project");
            }
         }
      }

      // A null list is passed on, but an empty one sends nothing.
      if (sessionIds == null || sessionIds.size() > 0)
      {
         sendUnsentSessions(Project.open(this, projectGuid), sessionIds);
      }
   }

   private boolean hasNotificationsEnabled(String projectGuid)
   {
      // A project already open in memory is checked first; otherwise the header is read from
      // storage.
      ProjectHeader entry = Project.getOpenProject(projectGuid);
      if (entry == null)
      {
         entry = ProjectHeader.tryOpen(this, projectGuid);
      }

      // Without a readable header, treat the project as silent.
      return (entry != null && entry.isEnabled());
   }

   /**
    * Closing the project before deleting its files keeps the open copy from outliving its data.
    */
   private void deleteProject(ProjectFiles.ProjectEntry entry)
   {
      Project.closeProject(entry.fileName);

      SessionStore.delete(this, entry.fileName);

      deleteFile(entry.fileName);
   }

   private View migrationView;
   private PackageRemovedReceiver packageReceiver;

   /**
    * Install state from the last check; a change in it clears migrationDismissed.
    */
   private boolean oldAppInstalled;
   private boolean migrationDismissed;


   /**
    * Shows, updates or removes the banner according to whether the old package is installed and
    * the user has not dismissed it. Returns true while the banner is on screen, and callers then
    * skip list refresh, intent handling and auto-connect.
    */
   private boolean updateMigrationBanner()
   {
      boolean installed = false;
      boolean sufficientVersion = false;

      try
      {
         // A missing package throws NameNotFoundException, which the catch below turns into not
         // installed.
         PackageManager manager = getPackageManager();

         PackageInfo info = manager.getPackageInfo("com.quanolix.android", 0);

         if (info != null)
         {
            installed = true;

            // Only versions with a version code of at least 200 get the Transfer button.
            sufficientVersion = (info.versionCode >= 200);
         }
      }
      catch (Exception ex)
      {
         installed = false;
      }

      // If the installation status changed, pretend the user never dismissed it.
      // So he can re-dismiss it.
      if (oldAppInstalled != installed)
      {
         oldAppInstalled = installed;

         migrationDismissed = false;
      }

      if (oldAppInstalled && !migrationDismissed)
      {
         AppFlags.markChecked();

         // The banner is built once and reused; later calls only change its text and buttons.
         if (migrationView == null)
         {
            // Find the BOB frame.
            View bobFrame = findViewById(R.id.bob_frame);

            // The banner is added to the same parent as the bob_frame view, and the footer views
            // are hidden so the banner takes their place.
            ViewGroup parent = (ViewGroup)bobFrame.getParent();

            // Hide the BOB frame and the whole footer.
            bobFrame.setVisibility(View.GONE);
            parent.findViewById(R.id.footer_line).setVisibility(View.GONE);
            parent.findViewById(R.id.footer_group).setVisibility(View.GONE);

            // Create the migration banner.
            migrationView = getLayoutInflater().inflate(R.layout.migration, parent, false);

            parent.addView(migrationView, migrationView.getLayoutParams());

            // All three buttons route to this activity's onClick, which tells them apart by view
            // id.
            migrationView.findViewById(R.id.migration_transfer).setOnClickListener(this);
            migrationView.findViewById(R.id.migration_uninstall).setOnClickListener(this);
            migrationView.findViewById(R.id.migration_ignore).setOnClickListener(this);
         }

         TextView message = (TextView)migrationView.findViewById(R.id.migration_message);

         // The migrated preference wins over the version check: after a transfer only the
         // uninstall step is suggested, and the Transfer button stays visible in a dimmed color.
         boolean migrated =
            Application.getInstance().getPreferences().getBoolean("migrated", false);

         if (migrated)
         {
            message.setText(
                  "You successfully transferred settings and data from the old version of the app.\n\n"
                  +  "The next step is to uninstall it, using the button below."
               );

            Button migrate = (Button)migrationView.findViewById(R.id.migration_transfer);

            migrate.setTextColor(Color.argb(255, 128, 128, 128));
            migrate.setVisibility(View.VISIBLE);
         }
         else if (sufficientVersion)
         {
            message.setText(
                  "You have not yet transferred settings and data from the old version of the app.  You can do "
                  + "that now, by tapping the Transfer button below.\n\n"
                  + "If you don't want to transfer settings and data, you can uninstall the old app now."
               );

            migrationView.findViewById(R.id.migration_transfer).setVisibility(View.VISIBLE);
         }
         else
         {
            message.setText(
                  "You have not yet transferred settings and data from the old version of the app.\n\n"
                  + "The old version you have installed is too old to be able to transfer data and settings.  If "
                  + "you wish to do so, connect the old app to an up-to-date MDS Server so that it receives the "
                  + "latest updates.\n\n"
                  + "If you don't want to transfer settings and data, you can uninstall the old app now."
               );

            migrationView.findViewById(R.id.migration_transfer).setVisibility(View.GONE);
         }

         // The receiver exists only while the banner is shown, so an uninstall triggers a re-check
         // and hides it.
         if (packageReceiver == null)
         {
            packageReceiver = new PackageRemovedReceiver();
         }
      }
      else
      {
         if (migrationView != null)
         {
            // Undoes the build step: the hidden views come back, the banner is dropped and the
            // list is loaded, since callers skipped loading while the banner was up.
            ViewGroup parent = (ViewGroup)migrationView.getParent();

            parent.findViewById(R.id.bob_frame).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.footer_line).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.footer_group).setVisibility(View.VISIBLE);

            parent.removeView(migrationView);

            migrationView = null;

            refreshProjectList();
         }

         if (packageReceiver != null)
         {
            packageReceiver.unregister();
            packageReceiver = null;
         }
      }

      return (migrationView != null);
   }

   @Override
   protected void onSyncFinished()
   {
      super.onSyncFinished();

      // A sync finishing while paused leaves the list as it is; the refresh is left to a later
      // call made while resumed.
      if (resumed)
      {
         refreshProjectList();
      }
   }

   @Override
   public void onResult(CrashReportUploader reporter, String error)
   {
      // Results from a reporter that is no longer current are ignored.
      if (errorReporter != reporter)
      {
         return;
      }

      errorReporter = null;

      MessageDialog dialog = new MessageDialog(ProjectListActivity.this, "Send Report");

      dialog.setMessage(error == null
         ? "The error report was sent to Northwind Labs successfully."
         : "Unable to send error report to server:\n\n" + error
      );

      // The reporter is cleared either way, but the dialog is shown and the prompt hidden only
      // while resumed; a result that arrives in the background is dropped.
      if (resumed)
      {
         dialog.show();

         hidePrompt();
      }
   }

   @Override
   public boolean allowsBackNavigation()
   {
      // No back navigation in the root activity.
      return false;
   }

   @Override
   protected void refreshToolbarButtons()
   {
      super.refreshToolbarButtons();

      // Title and empty text are translated again on each toolbar refresh, so a newly loaded
      // language shows up.
      setTitle(LanguageManager.translate("System.Application"));

      updateEmptyMessage();
   }

   @Override
   public void onClick(View view)
   {
      if (view.getId() == R.id.migration_transfer)
      {
         // With only example data there is nothing to overwrite, so the transfer starts without a
         // warning.
         if (hasOnlyExamples())
         {
            startActivity(
               new Intent(this, MigrationActivity.class)
            );
         }
         else
         {
            MessageDialog.ButtonListener listener =
               new MigrationConfirmListener();

            MessageDialog dialog = new MessageDialog(
               this, "Warning"
            );

            dialog.setMessage(
               "It looks like you already have some data stored in this app.\n\n"
               + "Are you sure you want to transfer data and settings from the old app, possibly overwriting data "
               + "you have here?"
            );

            dialog.withYesNoButtons(listener);
            // The No button gets the same listener, which acts only on the yes id.
            dialog.setCancelButton("No", listener);

            dialog.show();
         }
      }
      else if (view.getId() == R.id.migration_uninstall)
      {
         try
         {
            Uri uri = Uri.parse("package:com.quanolix.android");

            // Asks the system to uninstall the old package; if no activity can handle it, the
            // error is shown in a dialog.
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);

            startActivity(intent);
         }
         catch (Exception ex)
         {
            MessageDialog.showException(this, "Error", ex);
         }
      }
      else if (view.getId() == R.id.migration_ignore)
      {
         MessageDialog.ButtonListener listener =
            new IgnoreMigrationListener();

         MessageDialog dialog = new MessageDialog(
            this, "Warning"
         );

         dialog.setMessage(
            "If you leave the old version of the app installed, you may accidentally use it instead of this one.\n\n"
            + "Are you sure you want to continue without uninstalling it?"
         );

         dialog.withYesNoButtons(listener);
         dialog.setCancelButton("No", listener);

         dialog.show();
      }
      else
      {
         super.onClick(view);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // When opened from the launcher while this task already has other activities on top, it
      // finishes so the user goes back to the existing stack instead of getting a second project
      // list.
      if (!isTaskRoot())
      {
         final Intent startIntent = getIntent();
         final String action = startIntent.getAction();

         if (startIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
             && action.equals(Intent.ACTION_MAIN))
         {
            // Launched as a launcher entry outside the task root, so close instead.
            Log.w("mds", "Project List Activity is not the root. Finishing Project List Activity instead of launching.");

            finish();
            return;
         }
      }

      setContentView(R.layout.project_list_activity);

      setTitle(LanguageManager.translate("System.Application"));

      ListView projectList = (ListView)findViewById(R.id.projects);

      projectList.setAdapter(projectAdapter);

      projectList.setOnItemClickListener(this);
      projectList.setOnItemLongClickListener(this);

      emptyView = (TextView)findViewById(R.id.empty);

      updateEmptyMessage();

      // With the banner shown, the list is neither loaded nor used to handle an incoming URI.
      if (updateMigrationBanner())
      {
         // Do nothing
      }
      else
      {
         refreshProjectList();

         Intent intent = getIntent();
         if (intent != null && intent.getData() != null)
         {
            // Reuses onNewIntent so a URI given at launch is handled the same as one given to a
            // running activity.
            onNewIntent(intent);
         }
         else if (this.hasCrashFile() == false && projects.size() == 1)
         {
            // Support auto-opening projects with a single project.
            onItemClick(null, null, 0, 0L);
         }
      }
   }

   @Override
   public void onDestroy()
   {
      if (errorReporter != null)
      {
         // Cancels a running upload so it can't call back into a destroyed activity.
         errorReporter.cancel(true);

         errorReporter = null;
      }

      // Cancel any notifications we created.
      NotificationManager notificationManager =
         (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

      if (notificationManager != null)
      {
         // Removes every notification this app has posted, including the project and session
         // alerts built below.
         notificationManager.cancelAll();
      }

      super.onDestroy();
   }

   /**
    * Opens the tapped project's session list, then clears its highlight and redraws so the alert
    * icon goes away.
    */
   @Override
   // Clicking a project directly opens its sessions
   public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
   {
      ProjectFiles.ProjectEntry entry = projects.get(position);

      final Intent intent = new Intent(this, SessionListActivity.class);
      intent.setAction(getPackageName() + ".OPEN_PROJECT");
      intent.setData(Uri.fromParts("project", entry.fileName, null));
      startActivity(intent);

      // Clear the badge once the user has seen the project.
      // Any new entries will re-add the project badge
      if (ProjectListActivity.highlightedProjects.contains(entry.fileName))
      {
         ProjectListActivity.highlightedProjects.remove(entry.fileName);
         projectAdapter.notifyDataSetChanged();
      }
   }

   @Override
   public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id)
   {
      ProjectFiles.ProjectEntry entry = projects.get(position);

      MessageDialog dialog = new MessageDialog(this, LanguageManager.translate("Project.ConfirmDeleteProjectTitle"));

      dialog.setMessage(LanguageManager.format("Project.ConfirmDeleteProjectMessage", entry.title));

      dialog.setYesButton(LanguageManager.translate("System.Delete"), new DeleteProjectListener(entry));

      dialog.show();

      return true;
   }

   @Override
   protected void onNewIntent(final Intent intent)
   {
      final Uri data = intent.getData();

      if (data == null)
      {
         return;
      }

      String scheme = data.getEncodedSchemeSpecificPart();

      if (scheme == null)
      {
         return;
      }

      final String action;
      final String parameters;

      int ix = scheme.indexOf('?');

      if (ix >= 0)
      {
         parameters = scheme.substring(ix);

         action = scheme.substring(0, ix);

         scheme = "mds://x/configure" + parameters;
      }
      else
      {
         action = scheme;

         scheme = "mds://x/";
      }

      Uri fixed = Uri.parse(scheme);

      // Actions are matched by substring in this fixed order; the first handler that matches is
      // the only one run.
      if (action.contains("delete/project"))
      {
         try
         {
            handleDeleteProjects(fixed);
         }
         catch (Exception ex)
         {
            // Handler errors such as bad JSON or ids are printed and dropped, so a malformed URI
            // cannot crash the activity.
            ex.printStackTrace();
         }
      }
      else if (action.contains("open/session"))
      {
         try
         {
            handleSessionUri(fixed, false);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
      else if (action.contains("new/session"))
      {
         try
         {
            handleSessionUri(fixed, true);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
      else if (action.contains("duplicate/sessions"))
      {
         try
         {
            handleDuplicateSessions(fixed);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
      else if (action.contains("delete/session"))
      {
         try
         {
            handleDeleteSessions(fixed);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
      else if (action.contains("send/sessions"))
      {
         try
         {
            handleSendSessions(fixed);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
      else if (action.contains("configure"))
      {
         // The settings screen gets the rebuilt URI, which always has the configure path, and
         // reads the query from it.
         final Intent settingsIntent = new Intent();

         settingsIntent.setClass(this, SettingsActivity.class);
         settingsIntent.setData(fixed);

         startActivity(settingsIntent);
      }
   }

   @Override
   protected void onPause()
   {
      // Stops listening while paused; onResume calls updateMigrationBanner, which makes a new
      // receiver if the banner is still shown.
      if (packageReceiver != null)
      {
         packageReceiver.unregister();
         packageReceiver = null;
      }

      super.onPause();
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // Highlights and saved values are only updated while the banner is hidden.
      if (updateMigrationBanner())
      {
         // Do nothing
      }
      else
      {
         refreshNewProjectMarks();

         Project.clearAllSavedValues();
      }
   }

   /**
    * Called when a session arrives for a project. Only a listed project whose id (any letter case)
    * and version both match is marked and announced; otherwise nothing happens.
    */
   @Override
   protected void onOutSession(String projectId, int projectVersion)
   {
      ProjectFiles.ProjectEntry target = null;

      int i = 0;
      for(i = 0; i < projects.size(); i++)
      {
         ProjectFiles.ProjectEntry projectEntry = projects.get(i);
         if(projectEntry.fileName.equalsIgnoreCase(projectId) && projectEntry.version == projectVersion)
         {
            target = projectEntry;
            break;
         }
      }

      if (target == null)
      {
         return;
      }

      // Invalidating makes the entry recompute its count badge on the next getView.
      target.invalidate();

      // Mark that this project was modified.
      ProjectListActivity.highlightedProjects.add(projectId);

      projectAdapter.notifyDataSetChanged();

      NotificationManager notificationManager =
         (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

      if (notificationManager == null)
      {
         return;
      }

      final Notification.Builder builder = new Notification.Builder(this);

      builder.setAutoCancel(true);

      // Set the Notification Category
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         builder.setCategory(Notification.CATEGORY_EMAIL);
         builder.setColor(0xFF006699);
      }

      // Tapping the notification sends a launcher intent, so an existing task is brought forward;
      // onCreate finishes any extra copy that is not the task root.
      final Intent intent = new Intent(this, ProjectListActivity.class);

      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);

      final PendingIntent contentIntent =
         PendingIntent.getActivity(this, 0, intent, 0);

      builder.setContentIntent(contentIntent);
      builder.setContentText(LanguageManager.translate("Project.NewSessionNotificationMessage"));
      builder.setContentTitle(LanguageManager.translate("Project.NewSessionNotificationTicker"));
      builder.setTicker(LanguageManager.translate("Project.NewSessionNotificationTicker"));

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      {
         builder.setShowWhen(true);
      }

      builder.setSmallIcon(R.drawable.project_alert);

      builder.setWhen(System.currentTimeMillis());

      // The project's setting picks a loud or a silent channel. On Android O and later the channel
      // decides sound and vibration; before O the builder sets them directly.
      if (hasNotificationsEnabled(projectId))
      {
         final Uri defaultRingtone =
            Uri.parse(
               "android.resource://" + getPackageName() + "/raw/session_arrived"
            );

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         {
            // Creating a channel that already exists each time is harmless; the system keeps the
            // sound and importance set on its first creation.
            NotificationChannel channel =
               new NotificationChannel("session_received", "Session Received", NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription("When a new session is received.");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);

            // Play the sound on the notification stream.
            channel.setSound(
               defaultRingtone,
               new AudioAttributes.Builder()
                  .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                  .build()
            );

            // Finally create the channel.
            notificationManager.createNotificationChannel(channel);

            builder.setChannelId("session_received");
         }
         else
         {
            builder.setSound(defaultRingtone);
            builder.setDefaults(
               Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE
            );
         }
      }
      else
      {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         {
            NotificationChannel channel =
               new NotificationChannel(
                  "session_received_silent", "Session Received (Silent)",
                  NotificationManager.IMPORTANCE_LOW
            );

            channel.setDescription("When a new session is received, for silent projects.");
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setShowBadge(true);

            // Finally create the channel.
            notificationManager.createNotificationChannel(channel);

            builder.setChannelId("session_received_silent");
         }
         else
         {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
         }
      }

      // Tag plus id names the notification: project P at version 3 gets tag P3 with id 2, so a
      // newer session alert for that version replaces the old one, while project alerts use id 1
      // and stay separate.
      notificationManager.notify(
         // Tag each notification with the project and its version.
         projectId + projectVersion, 2,
         builder.getNotification()
      );
   }

   @Override
   protected void onRemoveProject(String projectId, int projectVersion)
   {
      this.refreshProjectList();
   }

   /**
    * Called when a project is installed or updated: it highlights the project, reloads the list
    * and posts an alert built like the session alert, on its own channels with its own sound.
    */
   @Override
   protected void onUpdateProject(String projectId, int projectVersion)
   {
      ProjectListActivity.highlightedProjects.add(projectId);

      this.refreshProjectList();

      NotificationManager notificationManager =
         (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

      if (notificationManager == null)
      {
         return;
      }

      final Notification.Builder builder = new Notification.Builder(this);

      builder.setAutoCancel(true);

      // Set the Notification Category
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         builder.setCategory(Notification.CATEGORY_EMAIL);
         builder.setColor(0xFF006699);
      }

      final Intent intent = new Intent(this, ProjectListActivity.class);
      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);

      PendingIntent contentIntent =
            PendingIntent.getActivity(this, 0, intent, 0);

      builder.setContentIntent(contentIntent);
      // The replace turns the phrase an Mobile in the translated text into a Mobile.
      builder.setContentText(LanguageManager.translate("Project.NewProjectNotificationMessage").replace("an Mobile", "a Mobile"));
      builder.setContentTitle(LanguageManager.translate("Project.NewProjectNotificationTicker"));
      builder.setTicker(LanguageManager.translate("Project.NewProjectNotificationTicker"));

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
         builder.setShowWhen(true);
      }

      builder.setSmallIcon(R.drawable.project_alert);

      builder.setWhen(System.currentTimeMillis());

      if (hasNotificationsEnabled(projectId))
      {
         final Uri defaultRingtone =
            Uri.parse(
               "android.resource://" + getPackageName() + "/raw/project_updated"
            );

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         {
            NotificationChannel channel =
               new NotificationChannel("project_updated", "Project Updated", NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription("When a project update arrives.");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);

            // Play the sound on the notification stream.
            channel.setSound(
               defaultRingtone,
               new AudioAttributes.Builder()
                  .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                  .build()
               );

            // Finally create the channel.
            notificationManager.createNotificationChannel(channel);

            builder.setChannelId("project_updated");
         }
         else
         {
            builder.setSound(defaultRingtone);
            builder.setDefaults(
               Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE
            );
         }
      }
      else
      {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         {
            NotificationChannel channel =
               new NotificationChannel(
                  "project_updated_silent", "Project Updated (Silent)",
                  NotificationManager.IMPORTANCE_LOW
               );

            channel.setDescription("When a project update arrives, for silent projects.");
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setShowBadge(true);

            // Finally create the channel.
            notificationManager.createNotificationChannel(channel);

            builder.setChannelId("project_updated_silent");
         }
         else
         {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
         }
      }

      // Id 1 keeps project alerts apart from session alerts that share the same project-version
      // tag.
      notificationManager.notify(
         // Tag each notification with the project and its version.
         projectId + projectVersion, 1,
         builder.getNotification()
      );
   }

   @Override
   protected boolean isAutoConnectEnabled()
   {
      // Auto-connect is off while the migration banner is shown.
      return migrationView == null;
   }

   @Override
   protected void buildPrompt()
   {
      // A pending crash report takes the prompt before anything the superclass would show.
      if (this.hasCrashFile())
      {
         showPrompt(
            "Sorry!",
            "MDS recently experienced a problem and closed.\nWould you like to send the error report to " +
               "Northwind Labs for analysis?",
            LanguageManager.translate("System.Yes"),
            LanguageManager.translate("System.No"),
            new CrashDialogListener()
         );
      }
      else
      {
         super.buildPrompt();
      }
   }
}
