/*
 * A review widget that asks whether a review was helpful and lets the user report it, sending each
 * answer to the cloud service as a GPB request. initialize binds a review id and request handler,
 * and both state methods then redraw from two static id sets shared by every instance. So a review
 * answered or reported in one widget also shows as done in any other widget bound to the same id,
 * for the life of the process. onClick checks connectivity first. It then starts a
 * FlagReviewExecutor for yes or no, or opens the report dialog, whose send button starts a
 * ReportReviewExecutor with the chosen reason. Each executor disables its buttons while the
 * request runs, records the id on success, and re-enables the buttons on error.
 */
package com.bn.nook.shop.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.util.GPBAppConstants;
import com.bn.nook.shop.R;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

import java.util.HashSet;

public class ReviewFeedback extends LinearLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
    private static final String TAG = ReviewFeedback.class.getName();

    /**
     * Set only by initialize, and both executors pass it to their super constructor, so initialize
     * must run before any button is tapped.
     */
    private IBnCloudRequestHandler mRequestHandler;
    /**
     * Stays 0 until initialize runs; both executors copy it into their request builder when they
     * are constructed.
     */
    private int mReviewId;
    private TextView mMessage;
    private View mYes;
    private View mNo;
    private View mDivider1;
    private TextView mReport;
    /**
     * Built on the first report tap by createNewDialog and reused afterwards, so the radio
     * selection survives between showings.
     */
    private Dialog mDialog;

    /**
     * Static, so the answered and reported ids outlive any single widget; nothing in this class
     * removes an id once it is added.
     */
    public static HashSet<Integer> mYesOrNoSent = new HashSet<Integer>();
    public static HashSet<Integer> mReviewReported = new HashSet<Integer>();

    /**
     * Sends a helpful or not-helpful vote for the review id captured when the executor is
     * constructed.
     */
    public class FlagReviewExecutor extends CloudRequestExecutor<GpbCommons.BasicResponse>
    {
        private ProductInfo.FlagReviewRequest.Builder mBuilder =
            ProductInfo.FlagReviewRequest.newBuilder();

        public FlagReviewExecutor(boolean helpful)
        {
            super(mRequestHandler);
            // Yes is sent as flag 1 and no as flag 0.
            mBuilder.setReviewId(mReviewId).setFlag(helpful ? 1 : 0);
        }

        /**
         * Disabling both buttons stops a second vote from being started while this request is
         * still running.
         */
        @Override
        protected BnCloudRequest main_createRequest()
        {
            // disable both buttons when sending request
            mYes.setEnabled(false);
            mNo.setEnabled(false);

            // The built FlagReviewRequest is serialized as the request body under the "FlagReview"
            // command.
            return new BnCloudRequest(
                    BnCloudRequest.Protocol.GPB,
                    "FlagReview",
                    "1",
                    mBuilder.build().toByteArray(),
                    60L,
                    BnCloudRequest.Priority.HIGH);

        }

        @Override
        protected GpbCommons.BasicResponse binder_parseResponse(byte[] response)
        throws InvalidProtocolBufferException
        {
            GpbCommons.BasicResponse resp = GpbCommons.BasicResponse.parseFrom(response);
            // A well-formed response that carries the error flag is raised as the same exception a
            // malformed body would raise, so a server-side error is never returned as a success.
            if (resp.getIsError())
            {
                throw new InvalidProtocolBufferException("InvalidProtocolBuffer");
            }
            else
            {
                return resp;
            }
        }

        @Override
        protected void main_processResponse(GpbCommons.BasicResponse response)
        {
            // The id must be recorded before refreshing, because setYesOrNoState reads the shared
            // set to switch to the thank-you text. It is the flagged review's id, which the widget
            // may no longer show.
            mYesOrNoSent.add(mBuilder.getReviewId());
            setYesOrNoState();
        }

        @Override
        protected void main_processError(CloudRequestError cre)
        {
            // Only re-enabling the buttons is needed here, since nothing was recorded in the
            // shared set.
            Toast.makeText(getContext(), "Unable to send feedback, please try again later.", Toast.LENGTH_LONG).show();
            mYes.setEnabled(true);
            mNo.setEnabled(true);
        }
    }

    /**
     * Sends a report, with the reason chosen in the dialog, for the review id captured at
     * construction.
     */
    public class ReportReviewExecutor extends CloudRequestExecutor<GpbCommons.BasicResponse>
    {
        private ProductInfo.ReportReviewRequest.Builder mBuilder =
            ProductInfo.ReportReviewRequest.newBuilder();

        public ReportReviewExecutor(GPBAppConstants.ReviewCommentValue comment)
        {
            super(mRequestHandler);
            mBuilder.setReviewId(mReviewId).setValue(comment.getValue());
        }

        @Override
        protected BnCloudRequest main_createRequest()
        {
            // disable report button when sending request
            mReport.setEnabled(false);

            // Same request shape as the flag request, but under the "ReportReview" command, with
            // the reason value in the body.
            return new BnCloudRequest(
                    BnCloudRequest.Protocol.GPB,
                    "ReportReview",
                    "1",
                    mBuilder.build().toByteArray(),
                    60L,
                    BnCloudRequest.Priority.HIGH);

        }

        @Override
        protected GpbCommons.BasicResponse binder_parseResponse(byte[] response)
        throws InvalidProtocolBufferException
        {
            GpbCommons.BasicResponse resp = GpbCommons.BasicResponse.parseFrom(response);
            // As with the flag request, an error flag is turned into an exception rather than
            // treated as success.
            if (resp.getIsError())
            {
                throw new InvalidProtocolBufferException("InvalidProtocolBuffer");
            }
            else
            {
                return resp;
            }
        }

        @Override
        protected void main_processResponse(GpbCommons.BasicResponse response)
        {
            // The id must be recorded first so setReportReviewState switches to the reported look.
            // It is the reported review's id, which the widget may no longer show.
            mReviewReported.add(mBuilder.getReviewId());
            setReportReviewState();
        }

        @Override
        protected void main_processError(CloudRequestError cre)
        {
            Toast.makeText(getContext(), "Unable to flag review, please try again later.", Toast.LENGTH_LONG).show();
            // Only the report button is re-enabled; the vote buttons were never touched by this
            // request.
            mReport.setEnabled(true);
        }
    }

    public ReviewFeedback(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Attaching to this layout makes the inflated children its own, so the findViewById calls
        // below search this widget.
        LayoutInflater.from(context).inflate(R.layout.review_feedback, this, true);

        mMessage = (TextView)findViewById(R.id.review_feedback_message);
        mYes = findViewById(R.id.yes);
        // This widget handles the clicks for yes, no, report, and the dialog's send button, all in
        // onClick.
        mYes.setOnClickListener(this);
        mDivider1 = findViewById(R.id.divider1);
        mNo = findViewById(R.id.no);
        mNo.setOnClickListener(this);
        mReport = (TextView)findViewById(R.id.report_review);
        mReport.setOnClickListener(this);
    }

    public void initialize(int reviewId, IBnCloudRequestHandler handler)
    {
        mReviewId = reviewId;
        mRequestHandler = handler;
        // Both states are drawn from the shared sets. For example, if id 42 was voted on earlier
        // in another widget, initialize(42, h) shows the thank-you text immediately.
        setYesOrNoState();
        setReportReviewState();
    }

    private void setYesOrNoState()
    {
        // The else branch restores visibility and re-enables the buttons, because a reused widget
        // may still hold the disabled or hidden state from an earlier id.
        if (mYesOrNoSent.contains(mReviewId))
        {
            mMessage.setText(R.string.review_feedback_thank_you);
            mDivider1.setVisibility(View.GONE);
            mYes.setVisibility(View.GONE);
            mNo.setVisibility(View.GONE);
        }
        else
        {
            mMessage.setText(R.string.review_feedback_question);
            mDivider1.setVisibility(View.VISIBLE);
            mYes.setVisibility(View.VISIBLE);
            mNo.setVisibility(View.VISIBLE);
            mYes.setEnabled(true);
            mNo.setEnabled(true);
        }
    }

    private void setReportReviewState()
    {
        // A reported review keeps a disabled, italic "reported" label. Otherwise the normal
        // clickable label and its resource colour are restored.
        if (mReviewReported.contains(mReviewId))
        {
            mReport.setEnabled(false);
            mReport.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            mReport.setText(R.string.review_reported);
            mReport.setWidth(150);
            mReport.setTextColor(Color.parseColor("#5F7283"));
        }
        else
        {
            mReport.setEnabled(true);
            mReport.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            mReport.setText(R.string.report_review);
            mReport.setWidth(200);
            mReport.setTextColor(getContext().getResources().getColor(R.color.results_title_color));
        }
    }

    private void setReportReviewState(boolean onActivityCreated)
    {
    }

    @Override
    public void onClick(View view)
    {
        // When offline, the connection screen is opened and the method returns before any request
        // is made or any dialog is shown.
        if (!SystemUtils.isConnectedNoThrowable(getContext()))
        {
            CommonLaunchUtils.launchConnectionActivity(getContext(), false);
            return;
        }
        switch (view.getId())
        {
            case R.id.yes:
                new FlagReviewExecutor(true).execute();
                break;
            case R.id.no:
                new FlagReviewExecutor(false).execute();
                break;
            case R.id.report_review:
                // createNewDialog also shows the dialog, so the first tap builds and shows it, and
                // later taps only show it again.
                if (mDialog == null)
                {
                    createNewDialog();
                }
                else
                {
                    mDialog.show();
                }
                break;
            case R.id.send_button:
                // The dialog is dismissed first, but its views still exist, so the radio group can
                // be read afterwards.
                mDialog.dismiss();
                GPBAppConstants.ReviewCommentValue comment = null;
                // Maps the checked radio button to a report reason; for example, checking spam
                // sends ReviewCommentValue.SPAM.
                switch (((RadioGroup)mDialog.findViewById(R.id.radio_group)).getCheckedRadioButtonId())
                {
                    case R.id.terms_violation:
                        comment = GPBAppConstants.ReviewCommentValue.VIOLATE_TERMS;
                        break;
                    case R.id.spam:
                        comment = GPBAppConstants.ReviewCommentValue.SPAM;
                        break;
                    case R.id.plot:
                        comment = GPBAppConstants.ReviewCommentValue.PLOT_SPOILER;
                        break;
                    case R.id.underage:
                        comment = GPBAppConstants.ReviewCommentValue.UNDERAGE;
                        break;
                    case R.id.inappropriate:
                        comment = GPBAppConstants.ReviewCommentValue.INAPPROPRIATE;
                        break;
                    case R.id.off_topic:
                        comment = GPBAppConstants.ReviewCommentValue.OFF_TOPIC;
                        break;
                }
                // The report uses whatever mReviewId holds at this moment.
                new ReportReviewExecutor(comment).execute();
                break;
        }
    }

    private void createNewDialog()
    {
        mDialog = new Dialog(getContext(), android.R.style.Theme_Panel);
        // Tapping outside the panel closes it without sending anything.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setContentView(R.layout.report_review_dialog);
        // Send clicks are routed back to onClick, where the send_button case builds the report.
        mDialog.findViewById(R.id.send_button).setOnClickListener(this);
        ((RadioGroup)mDialog.findViewById(R.id.radio_group)).setOnCheckedChangeListener(this);
        // Close only dismisses the dialog; no request is made.
        mDialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
    {
        // Any selection enables send, and nothing here disables it again.
        mDialog.findViewById(R.id.send_button).setEnabled(true);
    }

}
