/*
 * Declares one callback for each event type: open, completed open, failed open and reward
 * announcement.
 */
package net.pelvenex.caseapi.events;

public interface CaseOpeningEventListener {

    void onCaseOpen(CaseOpenEvent event);

    void onCaseOpenComplete(CaseOpenCompleteEvent event);

    void onFailedCaseOpen(FailedCaseOpenEvent event);

    void onCaseRewardAnnounce(CaseRewardAnnounceEvent event);

}
