/*
 * Service with no members of its own; all behaviour comes from ReconSpecialRuleConsumer.
 */
package kd.fi.frm.formplugin;

import kd.fi.frm.mservice.task.ReconSpecialRuleConsumer;

public class ReconciliationDetailService extends ReconSpecialRuleConsumer
{}
