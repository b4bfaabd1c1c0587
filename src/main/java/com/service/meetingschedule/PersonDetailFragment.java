/*
 * Shows one person's details in a fragment. onItemIdChanged fetches the person's bundle through
 * ScheduleNavigator and fills the name, visits, field service, assignments, status, contacts and
 * notes views from its keys. It hides each group whose profile flag is off or whose keys are
 * unset. The profile flags are read once in onCreateView, before the first binding. For the lmmo
 * and cbe profiles, a background loader reads name lists from MeetingScheduleDatabase and fills
 * two extra notes areas when it finishes. The bound bundle, and the visibility left on the views,
 * are reused by the menu actions and by shareReport, which turns the visible sections into a
 * shared HTML message.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.cursorlist.IdFragment;
import app.cursorlist.LockScreenBase;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.TextViewContact;
import com.service.common.widgets.ViewCaption;

/**
 * Reads all its data from the inherited arguments bundle, which onItemIdChanged replaces for each
 * new item id; views are looked up once per onCreateView and rebound in place.
 */
public class PersonDetailFragment extends IdFragment {

    private View fieldServiceContainer;
    private TextView groupDescView;

    private View visitsContainer;
    private TextView visitsHeaderView;
    private TextView bibleReadingView;
    private TextView assistantView;
    private TextView initialCallView;
    private TextView returnVisitsView;
    private TextView bibleStudyView;
    private TextView explainingView;
    private TextView talkView;
    private TextView frequencyView;

    private TextView transportHeaderView;
    private TextView fieldServiceView;
    private TextView publicWitnessingView;
    private TextView publicMetropolitanView;
    private TextView transportView;

    private View assignmentsContainer;
    private TextView assignmentsEmptyView;
    private TextView prayersView;
    private TextView chairmanLammView;
    private TextView treasuresView;
    private TextView gemsView;
    private TextView discussionView;
    private TextView counselorView;
    private TextView livingView;
    private TextView congregationBsView;
    private TextView readerBsView;
    private TextView chairmanView;
    private TextView readerWView;

    private View notesContainer;
    private TextView notesView;

    private TextView firstNameView;
    private TextView lastNameView;
    private TextView sexView;
    private TextView disabledView;
    private QuickContactBadge contactBadge;

    private ViewCaption pioneerCaption;
    private TextView statusView;
    private TextView baptismView;
    private TextView birthView;
    private TextView pioneerView;

    private ViewCaption contactCaption;
    private TextViewContact phoneView;
    private TextViewContact emailView;

    private ViewCaption notesCaption;
    private TextView notesTextView;

    private ViewCaption extraNotesCaption;
    private TextView extraNotesView;

    /**
     * Enabled profiles; created in onCreateView and read by onItemIdChanged and by the loader, so
     * it must exist before the first binding.
     */
    private ScheduleNavigator.ProfilePreferences flags;

    /**
     * Created on the first initLoader call and reused afterwards; while it is null, restartLoader
     * does nothing.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks = null;

    /**
     * Drops loader 0 and starts a new one with the current arguments, so the new loader reads the
     * current person's _id; PersonNamesLoader reads its id only once and caches its result.
     */
    private void restartLoader() {
        if (loaderCallbacks != null) {
            final LoaderManager lm = getLoaderManager();
            if (lm.hasRunningLoaders()) {
                lm.destroyLoader(0);
            }
            lm.restartLoader(0, arguments, loaderCallbacks);
        }
    }

    /**
     * The first call registers the callbacks and starts loader 0; later calls, made when the shown
     * item changes, go through restartLoader instead so the new person is queried.
     */
    private void initLoader() {
        if (loaderCallbacks == null) {
            loaderCallbacks = new LoaderManager.LoaderCallbacks<PersonNames>() {

                @Override
                public void onLoadFinished(Loader<PersonNames> loader, PersonNames data) {
                    // The builders start each entry with a newline, so substring(1) drops only the
                    // leading one, e.g. "\nA\nB" is shown as the two lines A and B.
                    if (loader.getId() == 0) {
                        // A null or empty builder means the lmmo profile is off or the query
                        // returned no rows; the caption and its text are hidden together.
                        if (data.fullNames == null || data.fullNames.length() == 0) {
                            notesCaption.setVisibility(View.GONE);
                            notesTextView.setVisibility(View.GONE);
                        } else {
                            notesCaption.setVisibility(View.VISIBLE);
                            notesTextView.setVisibility(View.VISIBLE);
                            notesTextView.setText(data.fullNames.toString().substring(1));
                        }
                        // Cleared as well as hidden, because shareReport splits notesView's text
                        // into the applicable-for section.
                        if (data.namesWithFrequency == null || data.namesWithFrequency.length() == 0) {
                            notesContainer.setVisibility(View.GONE);
                            notesView.setText("");
                            notesView.setVisibility(View.GONE);
                        } else {
                            notesContainer.setVisibility(View.VISIBLE);
                            notesView.setVisibility(View.VISIBLE);
                            notesView.setText(data.namesWithFrequency.toString().substring(1));
                        }
                    }
                    // The result is already on screen, so the loader is torn down once it has
                    // delivered.
                    stopLoader();
                }

                @Override
                public void onLoaderReset(Loader<PersonNames> loader) {

                    // Hides both name areas and leaves any earlier text in place.
                    notesCaption.setVisibility(View.GONE);
                    notesTextView.setVisibility(View.GONE);
                    notesContainer.setVisibility(View.GONE);
                    notesView.setVisibility(View.GONE);
                }

                @Override
                public Loader<PersonNames> onCreateLoader(int id, Bundle args) {

                    // The loader takes the person id from args when it is created, so a different
                    // item needs a new loader.
                    return new PersonNamesLoader(PersonDetailFragment.this.context, PersonDetailFragment.this.flags, args);
                }
            };

            getLoaderManager().initLoader(0, arguments, loaderCallbacks);
        } else {
            restartLoader();
        }
    }

    @Override
    protected void onItemIdChanged() {

        // A null bundle is replaced by an empty one, so each lookup below falls back to its
        // default, e.g. getInt gives 0 for every flag key, which hides that view.
        if ((arguments = ScheduleNavigator.loadSpecialEventBundle(itemId, context)) == null) {
            arguments = new Bundle();
        }

        // Started only when a profile the loader reads is on, and only after arguments is set,
        // because the loader reads _id from it.
        if (flags.lmmoProfile || flags.cbeProfile) {
            initLoader();
        }

        firstNameView.setText(arguments.getString("FirstName"));

        lastNameView.setText(arguments.getString("LastName"));
        // Hidden when the text is empty, so no blank line is left under the first name.
        lastNameView.setVisibility(StringUtils.isTextViewEmpty(lastNameView) ? View.GONE : View.VISIBLE);

        // -1 marks a missing value and hides the view; 0 is shown as female and any other value as
        // male.
        int sex = arguments.getInt("SexMF", -1);
        if (sex == -1) {
            sexView.setText("");
            sexView.setVisibility(View.GONE);
        } else {
            sexView.setText(getString(sex == 0 ? R.string.female : R.string.male));
            sexView.setVisibility(View.VISIBLE);
        }

        // Only the value 1 shows the marker; a missing key reads as 0.
        disabledView.setVisibility(arguments.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);

        // Also used by the visits and assignments groups below, where status 3 or 4 changes how an
        // empty group is shown.
        final int status = arguments.getInt("Status", 0);

        if (flags.lmmoProfile) {
            // Each bindFlag call sits before the || so that it always runs and sets its view's
            // visibility; with filledVisits first, short-circuiting would skip the remaining views
            // once one flag was found.
            boolean filledVisits = bindFlag(bibleReadingView, "BibleReading");
            filledVisits = bindFlag(initialCallView, "InitialCall") || filledVisits;
            filledVisits = bindFlag(returnVisitsView, "ReturnVisits") || filledVisits;
            filledVisits = bindFlag(bibleStudyView, "BibleStudy") || filledVisits;
            filledVisits = bindFlag(explainingView, "Explaining") || filledVisits;
            filledVisits = bindFlag(talkView, "Talk") || filledVisits;
            filledVisits = bindFlag(assistantView, "Assistant") || filledVisits;

            if (filledVisits) {
                visitsContainer.setVisibility(View.VISIBLE);
                // The header is shown only when no visit flag is set.
                visitsHeaderView.setVisibility(View.GONE);

                // A missing frequency defaults to 100, which shows no line; 0 uses its own hint
                // text, and any other value is formatted as a percent, e.g. 50 joins the frequency
                // label with formatPercent(50).
                int freq = arguments.getInt("Frequency", 100);
                if (freq == 0) {
                    frequencyView.setText(StringUtils.joinResourceText(context, R.string.frequency,
                            context.getString(R.string.frequency_hint_0)));
                    frequencyView.setVisibility(View.VISIBLE);
                } else if (freq == 100) {
                    frequencyView.setText("");
                    frequencyView.setVisibility(View.GONE);
                } else {
                    frequencyView.setText(StringUtils.joinResourceText(context, R.string.frequency,
                            ScheduleNavigator.formatPercent(freq)));
                    frequencyView.setVisibility(View.VISIBLE);
                }
            } else {
                // With no visit flags, status 3 or 4 hides the whole group; any other status shows
                // the group with only its header.
                if (status == 3 || status == 4) {
                    visitsContainer.setVisibility(View.GONE);
                    visitsHeaderView.setVisibility(View.GONE);
                } else {
                    visitsContainer.setVisibility(View.VISIBLE);
                    visitsHeaderView.setVisibility(View.VISIBLE);
                }
                frequencyView.setVisibility(View.GONE);
            }
        } else {
            // Without the lmmo profile every visit view is hidden, so shareReport finds nothing
            // visible in that section.
            bibleReadingView.setVisibility(View.GONE);
            initialCallView.setVisibility(View.GONE);
            returnVisitsView.setVisibility(View.GONE);
            bibleStudyView.setVisibility(View.GONE);
            explainingView.setVisibility(View.GONE);
            talkView.setVisibility(View.GONE);
            assistantView.setVisibility(View.GONE);

            visitsContainer.setVisibility(View.GONE);
            visitsHeaderView.setVisibility(View.GONE);
            frequencyView.setVisibility(View.GONE);
        }

        if (flags.soProfile) {
            AppUtils.setFormattedText(groupDescView, arguments.getString("GroupDesc"),
                    context, R.string.so_group);

            // Same ordering as the visits group: each bind runs before || so all four views get
            // their visibility set.
            boolean filledFS = bindFlaggedFrequency(fieldServiceView, R.string.field_service_meeting,
                    "FieldServiceMeeting",
                    "FieldServiceMeetingFrequency");

            filledFS = bindFlaggedFrequency(publicWitnessingView, R.string.public_witnessing,
                    "PublicWitnessing",
                    "PublicWitnessingFrequency") || filledFS;

            filledFS = bindFlag(publicMetropolitanView, "PublicMetropolitan") || filledFS;
            filledFS = bindFlag(transportView, "Transport") || filledFS;

            // The container stays visible in this profile; the header appears only when none of
            // the four items is set.
            fieldServiceContainer.setVisibility(View.VISIBLE);
            transportHeaderView.setVisibility(filledFS ? View.GONE : View.VISIBLE);
        } else {
            groupDescView.setVisibility(View.GONE);
            publicWitnessingView.setVisibility(View.GONE);
            publicMetropolitanView.setVisibility(View.GONE);
            transportView.setVisibility(View.GONE);
            fieldServiceView.setVisibility(View.GONE);
            fieldServiceContainer.setVisibility(View.GONE);
            transportHeaderView.setVisibility(View.GONE);
        }

        // Every assignment view is hidden first, because each profile below binds only its own
        // views, and the others must not keep the visibility left by a previous item.
        gemsView.setVisibility(View.GONE);
        chairmanLammView.setVisibility(View.GONE);
        treasuresView.setVisibility(View.GONE);
        prayersView.setVisibility(View.GONE);
        discussionView.setVisibility(View.GONE);
        counselorView.setVisibility(View.GONE);
        livingView.setVisibility(View.GONE);
        congregationBsView.setVisibility(View.GONE);
        readerBsView.setVisibility(View.GONE);
        chairmanView.setVisibility(View.GONE);
        readerWView.setVisibility(View.GONE);

        assignmentsContainer.setVisibility(View.GONE);
        assignmentsEmptyView.setVisibility(View.GONE);

        // Prayers is shared by the lmmo, cbe and ptc profiles, so it is bound first and assigns
        // filledA directly; the later binds OR their results into it.
        boolean filledA = false;
        if (flags.lmmoProfile || flags.cbeProfile || flags.ptcProfile) {
            filledA = bindFlaggedFrequency(prayersView, R.string.prayers,
                    "Prayers",
                    "PrayersFrequency");
        }
        if (flags.lmmoProfile) {
            filledA = bindFlaggedFrequency(chairmanLammView, R.string.chairman_lamm,
                    "ChairmanLAMM",
                    "ChairmanLAMMFrequency") || filledA;

            filledA = bindFlaggedFrequency(treasuresView, R.string.treasures,
                    "Treasures",
                    "TreasuresFrequency") || filledA;

            filledA = bindFlaggedFrequency(gemsView, R.string.gems,
                    "Gems",
                    "GemsFrequency") || filledA;

            filledA = bindFlaggedFrequency(discussionView, R.string.discussion,
                    "discussion",
                    "DiscussionFrequency") || filledA;

            filledA = bindFlaggedFrequency(counselorView, R.string.counselor,
                    "Counselor",
                    "CounselorFrequency") || filledA;

            filledA = bindFlaggedFrequency(livingView, R.string.living,
                    "Living",
                    "LivingFrequency") || filledA;

            filledA = bindFlaggedFrequency(congregationBsView, R.string.congregation_bs,
                    "CongregationBS",
                    "CongregationBSFrequency") || filledA;

            filledA = bindFlaggedFrequency(readerBsView, R.string.reader_bs,
                    "ReaderBS",
                    "ReaderBSFrequency") || filledA;
        }

        // Both the cbe and ptc profiles show the chairman and reader entries.
        if (flags.cbeProfile || flags.ptcProfile) {
            filledA = bindFlaggedFrequency(chairmanView, R.string.chairman_cbs,
                    "Chairman",
                    "ChairmanFrequency") || filledA;

            filledA = bindFlaggedFrequency(readerWView, R.string.reader_w,
                    "ReaderW",
                    "ReaderWFrequency") || filledA;
        }

        // With no assignment set, status 3 or 4 shows the container with the empty-message view;
        // any other status hides both.
        if (filledA) {
            assignmentsContainer.setVisibility(View.VISIBLE);
            assignmentsEmptyView.setVisibility(View.GONE);
        } else if (status == 3 || status == 4) {
            assignmentsContainer.setVisibility(View.VISIBLE);
            assignmentsEmptyView.setVisibility(View.VISIBLE);
        } else {
            assignmentsContainer.setVisibility(View.GONE);
            assignmentsEmptyView.setVisibility(View.GONE);
        }

        // Birth and baptism must be bound before the caption check below, which tests whether
        // their text is empty.
        AppUtils.bindRecordText(birthView, new DateUtils.SimpleDate(arguments, "Birth"), context, R.string.date_of_birth_caption);

        AppUtils.bindRecordText(baptismView, new DateUtils.SimpleDate(arguments, "Bapt"), context, R.string.baptized_caption);

        String[] statusValues = this.context.getResources().getStringArray(R.array.status_value);
        boolean visibleCaption;
        // A status outside the status_value array, e.g. -1 or one equal to its length, hides the
        // status line instead of indexing out of range.
        if (status < 0 || status >= statusValues.length) {
            statusView.setText("");
            statusView.setVisibility(View.GONE);
            visibleCaption = false;
        } else {
            statusView.setText(statusValues[status]);
            statusView.setVisibility(View.VISIBLE);
            visibleCaption = true;
        }
        // bindFlag comes first so pioneerView's visibility is always set.
        visibleCaption = bindFlag(pioneerView, "Pioneer") || visibleCaption;

        // The caption stays visible if any one of status, pioneer, baptism or birth has content.
        pioneerCaption.setVisibility(visibleCaption || !StringUtils.isTextViewEmpty(baptismView) || !StringUtils.isTextViewEmpty(birthView) ? View.VISIBLE : View.GONE);

        // The booleans returned by setPhone and setEmail decide the contacts caption; setEmail
        // sits before || so it always runs.
        boolean visibleContacts = phoneView.setPhone(arguments.getString(
                "PhoneMobile"),
                R.string.phone);

        visibleContacts = emailView.setEmail(arguments.getString(
                "Email"),
                R.string.email) || visibleContacts;

        contactCaption.setVisibility(visibleContacts ? View.VISIBLE : View.GONE);

        // The caption follows whether setTextOrHide reported the notes as shown.
        boolean visibleNotes = AppUtils.setTextOrHide(extraNotesView,
                arguments.getString("Notes"));
        extraNotesCaption.setVisibility(visibleNotes ? View.VISIBLE : View.GONE);

        // Fills the badge from the stored contact id and thumbnail uri.
        ButtonContact.showContactBadge(context, contactBadge,
                arguments.getString("IdContact"),
                arguments.getString("thumbnailUri"));
    }


    /**
     * Opens the new-student screen with the current person's status (0 if missing) and the chosen
     * resource id.
     */
    public void setStatus(int resID) {
        ScheduleNavigator.openStudentNewWithStatus(getActivity(),
                arguments.getInt("Status", 0), resID);
    }

    /**
     * Destroys loader 0 only while the manager reports running loaders; called after each
     * delivered result and from onDestroy.
     */
    public void stopLoader() {
        LoaderManager lm = getLoaderManager();
        if (lm.hasRunningLoaders()) {
            lm.destroyLoader(0);
        }
    }

    /**
     * Passes the whole bound bundle, together with the chosen option, to the save screen.
     */
    public void onOptionSelected(int resID) {
        ScheduleNavigator.openStudentSave(getActivity(), arguments, resID);
    }

    /**
     * Builds the report from the views as onItemIdChanged left them, so it must run after binding.
     * Assign options add visits, field service, assignments and applicable-for. Complete options
     * add all of those plus status, contacts and notes. Contact options add only contacts. Any
     * other id gives just the title and names.
     */
    public void shareReport(FileUtils.ShareAction shareAction, int optionId, String reportPrefix) {

        final boolean forAttendant = optionId == R.id.menu_share_assign
                || optionId == R.id.menu_share_this_assign;

        final boolean full = optionId == R.id.menu_share_complete
                || optionId == R.id.menu_share_this_complete;

        final boolean contact = optionId == R.id.menu_share_contacts
                || optionId == R.id.menu_share_this_contacts;

        HtmlMessageBuilder builder = new HtmlMessageBuilder(context);
        builder.appendTitleRes(R.string.student_caption);
        builder.appendBullet(arguments.getString("FirstName"));
        builder.appendBullet(arguments.getString("LastName"));

        if (forAttendant || full) {
            // Passes the bound views rather than bundle values, so the section follows what is on
            // screen.
            builder.appendSectionIfVisible(R.string.student_visits, visitsHeaderView, bibleReadingView,
                    assistantView, initialCallView, returnVisitsView, bibleStudyView,
                    explainingView, talkView, frequencyView);

            builder.appendSectionIfVisible(R.string.field_service, groupDescView, transportHeaderView,
                    fieldServiceView, publicWitnessingView, publicMetropolitanView);

            builder.appendSectionIfVisible(R.string.assignments,
                    assignmentsEmptyView,
                    prayersView, chairmanLammView, treasuresView, gemsView, discussionView, counselorView,
                    livingView, congregationBsView, readerBsView, chairmanView, readerWView);

            // notesView holds one participant task per line, so splitting on newlines gives one
            // entry for each task.
            builder.appendSectionIfNotEmpty(R.string.applicable_for, notesView.getText().toString().split("\n"));
        }

        if (full) {
            builder.appendSectionIfVisible(R.string.living_status, statusView, pioneerView, baptismView, birthView);
        }

        if (contact || full) {
            // Uses the displayed phone and email text rather than the bundle values.
            builder.appendSectionIfNotEmpty(R.string.contacts, phoneView.getText().toString(), emailView.getText().toString());
        }
        if (full) {
            builder.appendSection(arguments.getString("Notes"));
        }

        builder.sendText(shareAction, reportPrefix);
    }

    /**
     * Shows textView only when columnFlagged is 1, and returns that result. Frequency 100 shows
     * just the description; any other value appends the percent, e.g. 75 joins the description
     * with formatPercent(75). A missing frequency key reads as 0 and is formatted like any other
     * value.
     */
    protected boolean bindFlaggedFrequency(TextView textView, int resIdDescription, String columnFlagged, String columnFrequency) {
        boolean result = arguments.getInt(columnFlagged) == 1;
        if (result) {
            textView.setVisibility(View.VISIBLE);
            int frequency = arguments.getInt(columnFrequency);
            if (frequency == 100) {
                textView.setText(resIdDescription);
            } else {
                textView.setText(StringUtils.joinResourceText(context, resIdDescription,
                        ScheduleNavigator.formatPercent(frequency)));
            }
        } else {
            textView.setVisibility(View.GONE);
        }
        return result;
    }

    /**
     * Shows the view only when the column holds 1; a missing key reads as 0 and hides it. Returns
     * whether it was shown, so callers can combine the results of a group.
     */
    protected boolean bindFlag(TextView view, String column) {
        boolean result = arguments.getInt(column) == 1;
        view.setVisibility(result ? View.VISIBLE : View.GONE);
        return result;
    }

    /**
     * Looks up every view once, then creates the profile flags and binds the current item.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_detail_person_fragment, container, false);

        // Student Name values
        firstNameView = view.findViewById(R.id.txtFirstName);
        lastNameView = view.findViewById(R.id.txtLastName);
        sexView = view.findViewById(R.id.txtSex);
        contactBadge = view.findViewById(R.id.contactBadge);
        disabledView = view.findViewById(R.id.txtDisabled);

        // Student Visits
        visitsContainer = view.findViewById(R.id.containerVisits);
        visitsHeaderView = view.findViewById(R.id.txtVisits);
        bibleReadingView = view.findViewById(R.id.txtBibleReading);
        assistantView = view.findViewById(R.id.txtAssistant);
        initialCallView = view.findViewById(R.id.txtInitialCall);
        returnVisitsView = view.findViewById(R.id.txtReturnVisits);
        bibleStudyView = view.findViewById(R.id.txtBibleStudy);
        explainingView = view.findViewById(R.id.txtExplaining);
        talkView = view.findViewById(R.id.txtTalk);
        frequencyView = view.findViewById(R.id.txtFrequency);

        // Field Service
        fieldServiceContainer = view.findViewById(R.id.containerFieldService);
        groupDescView = view.findViewById(R.id.txtGroupDesc);
        transportHeaderView = view.findViewById(R.id.txtTransportHeader);
        fieldServiceView = view.findViewById(R.id.txtFieldServiceMeeting);
        publicWitnessingView = view.findViewById(R.id.txtPublicWitnessingly);
        publicMetropolitanView = view.findViewById(R.id.txtPublicMetropolitan);
        transportView = view.findViewById(R.id.txtTransport);

        // Assignments
        assignmentsContainer = view.findViewById(R.id.containerAssignments);
        assignmentsEmptyView = view.findViewById(R.id.txtSelectedEmpty);
        prayersView = view.findViewById(R.id.txtPrayers);
        chairmanLammView = view.findViewById(R.id.txtChairmanLamm);
        treasuresView = view.findViewById(R.id.txtTreasures);
        gemsView = view.findViewById(R.id.txtGems);
        discussionView = view.findViewById(R.id.txtDiscussion);
        counselorView = view.findViewById(R.id.txtCounselor);
        livingView = view.findViewById(R.id.txtLiving);
        congregationBsView = view.findViewById(R.id.txtCongregationBS);
        readerBsView = view.findViewById(R.id.txtReaderBS);
        chairmanView = view.findViewById(R.id.txtChairman);
        readerWView = view.findViewById(R.id.txtReaderW);

        notesContainer = view.findViewById(R.id.containerNotes);
        notesView = view.findViewById(R.id.txtNotes);

        // Living status
        pioneerCaption = view.findViewById(R.id.txtPioneerCaption);
        statusView = view.findViewById(R.id.txtStatus);
        baptismView = view.findViewById(R.id.txtBaptism);
        birthView = view.findViewById(R.id.txtBirth);
        pioneerView = view.findViewById(R.id.txtPioneer);

        // Contacts
        contactCaption = view.findViewById(R.id.txtContactsCaption);
        phoneView = view.findViewById(R.id.txtPhone);
        emailView = view.findViewById(R.id.txtEmail);

        notesCaption = view.findViewById(R.id.txtNotesCaption);
        notesTextView = view.findViewById(R.id.txtNames);

        extraNotesCaption = view.findViewById(R.id.txtAdditionalCaption);
        extraNotesView = view.findViewById(R.id.txtExtraNotes);

        // Must come before onItemIdChanged, which reads flags to choose the groups and whether to
        // start the loader.
        flags = new ScheduleNavigator.ProfilePreferences(context);

        // Binds the current item so the views are filled before the fragment is shown.
        onItemIdChanged();

        return view;
    }

    @Override
    public void onDestroy() {
        // Stops the names loader before the fragment is destroyed.
        stopLoader();
        super.onDestroy();
    }

    /**
     * Result of PersonNamesLoader; each builder is null when its profile is off or its query
     * returned no rows, and otherwise holds every row prefixed by a newline.
     */
    private static class PersonNames {
        StringBuilder fullNames;
        StringBuilder namesWithFrequency;
    }

    /**
     * Builds the names once per loader and caches them, so a repeat loadInBackground call returns the same object
     * without querying again.
     */
    private static final class PersonNamesLoader extends LockScreenBase<PersonNames> {

        private Context context;
        /**
         * Read from the _id key once in the constructor and never updated.
         */
        private long personId;
        private ScheduleNavigator.ProfilePreferences profile;

        /**
         * Cached result; null until the first loadInBackground.
         */
        private PersonNames names = null;

        public PersonNamesLoader(Context context, ScheduleNavigator.ProfilePreferences profile, Bundle arguments) {
            super(context);
            this.context = context;
            this.profile = profile;
            this.personId = arguments.getLong("_id");
        }

        @Override
        public PersonNames loadInBackground() {
            // Queries only on the first call; later calls return the cached object unchanged.
            if (names == null) {
                names = new PersonNames();
                // Closed in the outer finally, even if a query throws outside the inner handlers.
                final MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
                try {

                    db.setDefaultOrder();

                    if (profile.lmmoProfile) {
                        Cursor cursor = db.getStudentsCursor(personId);
                        // Query errors are reported and the cursor is closed in finally; rows
                        // appended before an error stay in the builder.
                        if (cursor != null && !cursor.isClosed()) {
                            try {
                                if (cursor.moveToFirst()) {
                                    names.fullNames = new StringBuilder();

                                    int columnIndex = cursor.getColumnIndex("FullName");

                                    do {
                                        names.fullNames.append("\n").append(cursor.getString(columnIndex));
                                    } while (cursor.moveToNext());
                                }
                            } catch (Exception ex) {
                                AppMessenger.reportException(ex, context);
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                    if (profile.cbeProfile) {
                        Cursor cursor = db.getParticipantTasks(personId);
                        if (cursor != null && !cursor.isClosed()) {
                            try {
                                if (cursor.moveToFirst()) {
                                    // The builder is created only when at least one row exists, so
                                    // an empty result leaves it null.
                                    names.namesWithFrequency = new StringBuilder();

                                    int columnName = cursor.getColumnIndex("Name");
                                    int columnFrequency = cursor.getColumnIndex("Frequency");

                                    do {
                                        names.namesWithFrequency.
                                                append("\n").append(cursor.getString(columnName));

                                        // Frequency 100 adds nothing; any other value appends its
                                        // text in parentheses, e.g. a row with frequency 50
                                        // becomes its name followed by " (" + frequencyText(50) +
                                        // ")".
                                        if (cursor.getInt(columnFrequency) != 100) {
                                            names.namesWithFrequency.
                                                    append(" (").append(ScheduleListFragment2.frequencyText(context,
                                                    cursor.getInt(columnFrequency))).append(")");
                                        }
                                    } while (cursor.moveToNext());
                                }
                            } catch (Exception ex) {
                                AppMessenger.reportException(ex, context);
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                } finally {
                    db.closeDatabase();
                }
            }
            return names;
        }
    }
}
