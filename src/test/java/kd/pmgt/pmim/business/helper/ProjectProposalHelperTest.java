/*
 * Tests ProjectProposalHelper against the in-memory store. Each test builds bills and F7 records
 * with the private builders, saves them, calls one helper method, then reloads stored copies to
 * check them. An F7 record is looked up by the id of the bill row it mirrors, or by
 * projectproposalid to get all of a bill's records. Attachment links are read over JDBC from the
 * in-memory H2 database named cr. The store, the request context and the code-rule sequence are
 * static and shared between tests, so each test works only on objects it saved itself.
 */
package kd.pmgt.pmim.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ProjectProposalHelperTest {
	/**
	 * Entity names of the proposal bill and of the F7 records that mirror its pmsgentry rows.
	 */
	private static final String BILL = "pmim_projectproposal";
	private static final String F7 = "pmim_projectproposal_f7";

	// syncProjectProposalF7

	@Test
	void syncBuildsOneRecordPerRowNumberedByTheCodeRule() throws SQLException {
		// Org 7 selects the setting coderule.pmim_projectproposal_f7.7, whose prefix is F7-. The
		// stub's running sequence is shared with other tests, so only the prefix is asserted.
		RequestContext.get().setOrgId(7L);
		System.setProperty("coderule." + F7 + ".7", "F7-");
		try {
			DynamicObject bill = newBill(2024, 2025);
			// A bill in status C gives records in status C.
			bill.set("billstatus", "C");
			// The reported row is expected to get approvalcon report and the other pass.
			rows(bill).get(0).set("pmsg_reportbudget", true);
			rows(bill).get(1).getDynamicObjectCollection("pmsgentry_attachment").addNew().set("fbasedataid_id", 77L);
			fundSource(bill, "grant");
			fundSource(bill, "own");
			store(bill);
			ProjectProposalHelper.syncProjectProposalF7(bill);
			// The first row has no attachment, so no link is stored for it; the second row's
			// basedata 77 is linked under that row's id.
			assertEquals(Collections.emptyList(), links("t_pmim_projectbdmsgdoc", "fid", rows(bill).get(0).getPkValue()));
			assertEquals(Collections.singletonList(77L), links("t_pmim_projectbdmsgdoc", "fid", rows(bill).get(1).getPkValue()));
			for (int i = 0; i < 2; i++) {
				// Each record shares its id with the bill row it mirrors.
				DynamicObject record = stored(rows(bill).get(i).getPkValue(), F7);
				assertTrue(record.getString("number").startsWith("F7-"));
				assertEquals("C", record.get("status"));
				assertEquals(i == 0 ? "report" : "pass", record.get("approvalcon"));
				// Both records copy the bill's fund sources in order, numbered 1 and 2.
				assertEquals(Arrays.asList("1 grant", "2 own"), record.getDynamicObjectCollection("funsourceentry").stream()
						.map(s -> s.get("seq") + " " + s.getDynamicObject("fundsourcetype").get("name")).collect(Collectors.toList()));
			}
			// After the first row is removed and the bill is synced again, only one record is
			// left, so records of rows no longer on the bill are expected to go.
			rows(bill).remove(0);
			ProjectProposalHelper.syncProjectProposalF7(store(bill));
			assertEquals(1, recordsOf(bill).length);
		} finally {
			// The setting is cleared even on failure, because later tests in the same JVM rely on
			// having no code rule.
			System.clearProperty("coderule." + F7 + ".7");
		}
	}

	@Test
	void syncWithoutCodeRuleTakesTheBillnoAndTempSavesAnUnauditedBill() {
		// No code rule is set for org 8, so every record takes the billno B-1. Bill status B gives
		// temp-saved status A.
		RequestContext.get().setOrgId(8L);
		DynamicObject bill = newBill(2024, 2025);
		bill.set("billstatus", "B");
		synced(bill);
		for (DynamicObject record : recordsOf(bill)) {
			assertEquals("B-1", record.get("number"));
			assertEquals("A", record.get("status"));
		}
	}

	// syncProjectProposalF72BillData

	@Test
	void modifyRewritesTheSelectedRowAndItsLinksOnce() throws SQLException {
		DynamicObject bill = store(newBill(2024, 2025));
		DynamicObject f7 = newF7(bill, 2026, false);
		f7.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid_id", 5L);
		f7.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid_id", 6L);
		store(f7);
		// Arguments: the record, true for modify, no add type, row index 1. The call is repeated
		// so the test can check that a second modify neither adds a row nor duplicates links 5 and
		// 6.
		ProjectProposalHelper.syncProjectProposalF72BillData(f7, true, null, 1);
		ProjectProposalHelper.syncProjectProposalF72BillData(f7, true, null, 1);

		DynamicObjectCollection rows = rows(stored(bill.getPkValue(), BILL));
		assertEquals(2, rows.size());
		DynamicObject row = rows.get(1);
		assertEquals(f7.getPkValue(), row.getPkValue());
		assertEquals(year(2026), row.get("pmsgentry_year"));
		// The record is not reported, so the row is expected to be passed and quoted, with its
		// approved amounts taken from the record's 300 and 30.
		assertEquals("PASS", row.get("budgetapplyresult"));
		assertEquals(Boolean.TRUE, row.get("pmsgentry_isquote"));
		assertEquals(new BigDecimal("300"), row.get("yearbugappamt"));
		assertEquals(new BigDecimal("30"), row.get("yearfiappamt"));
		assertEquals(Arrays.asList(5L, 6L), links("t_pmim_projectmsgdoc", "fentryid", f7.getPkValue()));
	}

	@Test
	void adjustInsertsAfterTheRowAndResubmitAppendsWithRowsRenumbered() {
		DynamicObject bill = store(newBill(2024, 2025));
		DynamicObject adjusted = store(newF7(bill, 2024, true));
		// Adjust after index 0 puts the record at position 1; resubmit then appends it at position
		// 3. Both are expected to leave seq renumbered 1 to 4.
		ProjectProposalHelper.syncProjectProposalF72BillData(adjusted, false, "adjust", 0);
		DynamicObject resubmitted = store(newF7(bill, 2026, false));
		ProjectProposalHelper.syncProjectProposalF72BillData(resubmitted, false, "resubmit", 0);

		DynamicObjectCollection rows = rows(stored(bill.getPkValue(), BILL));
		assertEquals(Arrays.asList(1, 2, 3, 4), seqs(rows));
		assertEquals(adjusted.getPkValue(), rows.get(1).getPkValue());
		assertEquals(resubmitted.getPkValue(), rows.get(3).getPkValue());
		// The adjusted record is reported, so it gets no result, no quote and zero approved
		// amounts.
		assertNull(rows.get(1).get("budgetapplyresult"));
		assertEquals(Boolean.FALSE, rows.get(1).get("pmsgentry_isquote"));
		assertEquals(BigDecimal.ZERO, rows.get(1).get("yearbugappamt"));
		assertEquals(BigDecimal.ZERO, rows.get(1).get("yearfiappamt"));
	}

	// reSetPMSGEntrySeq

	@Test
	void reSetSeqNumbersTheRowsInOrderAndStoresThem() {
		DynamicObject bill = store(newBill(2024, 2025, 2026));
		// newBill sets no seq, so all three rows start without one. The renumbering must be saved,
		// as the second load shows seqs 1, 2, 3.
		ProjectProposalHelper.reSetPMSGEntrySeq(rows(stored(bill.getPkValue(), BILL)));
		assertEquals(Arrays.asList(1, 2, 3), seqs(rows(stored(bill.getPkValue(), BILL))));
	}

	// checkEnable2Import

	@Test
	void importOfAYearTheBillHasShowsATipAndCancels() {
		DynamicObject bill = store(newBill(2024));
		List<String> tips = new ArrayList<>();
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
		ProjectProposalHelper.checkEnable2Import(newF7(bill, 2024, false), tips::add, args);
		assertTrue(args.isCancel());
		// The tip names the year that already exists on the bill.
		assertEquals(Collections.singletonList("已存在2024年数据，无法新增。"), tips);
	}

	@Test
	void importOfAnotherYearPassesOverRowsWithoutAYear() {
		DynamicObject bill = newBill(2024);
		// This row has no year, and the check must pass over it rather than fail on it.
		rows(bill).addNew();
		store(bill);
		List<String> tips = new ArrayList<>();
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
		ProjectProposalHelper.checkEnable2Import(newF7(bill, 2025, false), tips::add, args);
		assertFalse(args.isCancel());
		assertEquals(Collections.emptyList(), tips);
	}

	// checkCanDoOperation

	@Test
	void cancelledOrCompletedProjectCancelsWithTheTipOfTheType() {
		// Each business status and operation pair has its own tip. The bill is never saved, so
		// only bizstatus is read.
		String[][] cases = {{"cancel", "adjust", "项目已作废，无法调整。"}, {"cancel", "resubmit", "项目已作废，无法续报。"},
				{"cancel", "deleteentry", "项目已作废，无法删除行。"}, {"complete", "adjust", "项目已完结，无法调整。"},
				{"complete", "resubmit", "项目已完结，无法续报。"}, {"complete", "deleteentry", "项目已完结，无法删除行。"}};
		for (String[] c : cases) {
			DynamicObject bill = newBill();
			bill.set("bizstatus", c[0]);
			List<String> tips = new ArrayList<>();
			BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
			assertFalse(ProjectProposalHelper.checkCanDoOperation(tips::add, bill, args, c[1]));
			assertTrue(args.isCancel());
			assertEquals(Collections.singletonList(c[2]), tips);
		}
	}

	@Test
	void anotherStatusReturnsTrueAndLeavesTheArgsAlone() {
		DynamicObject bill = newBill();
		// The value processing is not in BizStatusEnum, so nothing blocks the operation.
		bill.set("bizstatus", "processing");
		List<String> tips = new ArrayList<>();
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
		assertTrue(ProjectProposalHelper.checkCanDoOperation(tips::add, bill, args, "adjust"));
		assertFalse(args.isCancel());
		assertEquals(Collections.emptyList(), tips);
	}

	// checkProjectProposalF7IsRefenced

	@Test
	void f7RecordIsReferencedWhenAPlanRowPointsAtIt() {
		DynamicObject bill = store(newBill());
		DynamicObject referenced = store(newF7(bill, 2024, false));
		DynamicObject other = store(newF7(bill, 2025, false));
		DynamicObject plan = new DynamicObject(EntityMetadataCache.getDataEntityType("pmim_investbugetplan"));
		plan.getDynamicObjectCollection("inventry").addNew();
		// The first plan row has no proposal; only the second points at the referenced record.
		plan.getDynamicObjectCollection("inventry").addNew().set("inventry_projectproposal", referenced);
		store(plan);
		assertTrue(ProjectProposalHelper.checkProjectProposalF7IsRefenced(referenced.getPkValue()));
		assertFalse(ProjectProposalHelper.checkProjectProposalF7IsRefenced(other.getPkValue()));
	}

	// auditProjectProposalF7

	@Test
	void auditChecksTheGivenRecords() {
		// The bill has no billstatus, so sync temp-saves its records as A until they are audited.
		DynamicObject bill = synced(newBill(2024, 2025));
		assertEquals("A", recordsOf(bill)[0].get("status"));
		ProjectProposalHelper.auditProjectProposalF7(recordsOf(bill));
		assertEquals(Arrays.asList("C", "C"), Arrays.stream(recordsOf(bill)).map(r -> r.get("status")).collect(Collectors.toList()));
	}

	// updateCurBillAndDataF7

	@Test
	void submitAndUnsubmitSetAndClearTheQuoteFlagOfTheFirstRowAndItsRecord() {
		DynamicObject bill = synced(newBill(2024, 2025));
		ProjectProposalHelper.updateCurBillAndDataF7(bill, ProjectProposalHelper.CTRL_SUBMIT);
		assertQuote(bill, Boolean.TRUE);
		// Unsubmit gets a freshly loaded bill so it sees the quote flag that submit stored.
		ProjectProposalHelper.updateCurBillAndDataF7(stored(bill.getPkValue(), BILL), ProjectProposalHelper.CTRL_UNSUBMIT);
		assertQuote(bill, Boolean.FALSE);
	}

	@Test
	void aBillReportedToBudgetIsLeftAloneOnSubmitAndAudit() {
		DynamicObject bill = newBill(2024);
		// Reporting at bill level is expected to make submit and audit change nothing, not even
		// setting the totals to zero.
		bill.set("reportbudget", true);
		synced(bill);
		ProjectProposalHelper.updateCurBillAndDataF7(stored(bill.getPkValue(), BILL), ProjectProposalHelper.CTRL_SUBMIT);
		ProjectProposalHelper.updateCurBillAndDataF7(stored(bill.getPkValue(), BILL), ProjectProposalHelper.CTRL_AUDIT);
		assertQuote(bill, null);
		assertNull(rows(stored(bill.getPkValue(), BILL)).get(0).get("budgetapplyresult"));
		assertNull(stored(bill.getPkValue(), BILL).get("profinexbudappamt"));
	}

	@Test
	void auditApprovesTheRowsNotReportedAndUnauditClearsThem() {
		DynamicObject bill = newBill(2024, 2025, 2026, 2027);
		rows(bill).get(1).set("pmsg_reportbudget", true);
		synced(bill);
		// The record of the 2027 row is deleted from the store. The audit is still expected to
		// finish and to count that row.
		DataStore.table(F7).remove(rows(bill).get(3).getPkValue().toString());
		ProjectProposalHelper.updateCurBillAndDataF7(stored(bill.getPkValue(), BILL), ProjectProposalHelper.CTRL_AUDIT);
		DynamicObject audited = stored(bill.getPkValue(), BILL);
		// The total 30 is 10 each from the rows for 2024, 2026 and 2027; the reported 2025 row
		// adds nothing.
		assertEquals(new BigDecimal("30"), audited.get("profinexbudappamt"));
		assertApproval(rows(audited).get(0), "PASS", "pass", "100", "10");
		assertApproval(rows(audited).get(1), null, "report", null, null);

		ProjectProposalHelper.updateCurBillAndDataF7(audited, ProjectProposalHelper.CTRL_UNAUDIT);
		DynamicObject unaudited = stored(bill.getPkValue(), BILL);
		assertEquals(BigDecimal.ZERO, unaudited.get("profinexbudappamt"));
		// Unaudit is expected to blank the result and condition and set both amounts to 0.
		assertApproval(rows(unaudited).get(2), "", "", "0", "0");
	}

	// updateSumAppAmt

	@Test
	void sumCountsTheNewestVersionOfEachYear() {
		// 2024 appears twice. Only version 2 counts, so the totals are 200 + 50 = 250 and 20 + 5 =
		// 25.
		DynamicObject bill = newBill(2024, 2024, 2025);
		approve(rows(bill).get(0), 1, "PASS", "100", "10");
		approve(rows(bill).get(1), 2, "PASS", "200", "20");
		approve(rows(bill).get(2), 1, "PASS", "50", "5");
		ProjectProposalHelper.updateSumAppAmt(store(bill));
		assertEquals(new BigDecimal("250"), stored(bill.getPkValue(), BILL).get("proinvestbudappamt"));
		assertEquals(new BigDecimal("25"), stored(bill.getPkValue(), BILL).get("profinexbudappamt"));
	}

	@Test
	void sumIsZeroWhenTheNewestVersionDoesNotPassOrThereAreNoRows() {
		// The newest 2024 version has NOPASS, so the passed version 1 is not counted either. The
		// empty bill's preset TEN must be reset to zero.
		DynamicObject failed = newBill(2024, 2024);
		approve(rows(failed).get(0), 1, "PASS", "100", "10");
		approve(rows(failed).get(1), 2, "NOPASS", "200", "20");
		DynamicObject empty = newBill();
		empty.set("proinvestbudappamt", BigDecimal.TEN);
		for (DynamicObject bill : new DynamicObject[]{failed, empty}) {
			ProjectProposalHelper.updateSumAppAmt(store(bill));
			assertEquals(BigDecimal.ZERO, stored(bill.getPkValue(), BILL).get("proinvestbudappamt"));
			assertEquals(BigDecimal.ZERO, stored(bill.getPkValue(), BILL).get("profinexbudappamt"));
		}
	}

	/**
	 * Rows get a year, amounts 100 and 10 and version 1, but no seq or id; the bill is not saved.
	 */
	private static DynamicObject newBill(int... years) {
		DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL));
		bill.set("billno", "B-1");
		for (int year : years) {
			DynamicObject row = rows(bill).addNew();
			row.set("pmsgentry_year", year(year));
			row.set("pmsgentry_yearbugamt", new BigDecimal("100"));
			row.set("pmsgentry_yearfiamt", new BigDecimal("10"));
			row.set("version", 1);
		}
		return bill;
	}

	/**
	 * The record points at the bill through the text of its id. Its amounts of 300 and 30 differ
	 * from the rows' 100 and 10, so the assertions can tell which side a value came from.
	 */
	private static DynamicObject newF7(DynamicObject bill, int year, boolean reported) {
		DynamicObject f7 = new DynamicObject(EntityMetadataCache.getDataEntityType(F7));
		f7.set("projectproposalid", String.valueOf(bill.getPkValue()));
		f7.set("year", year(year));
		f7.set("reportbudget", reported);
		f7.set("yearbugamt", new BigDecimal("300"));
		f7.set("yearfiamt", new BigDecimal("30"));
		f7.set("version", 2);
		return f7;
	}

	private static void fundSource(DynamicObject bill, String name) {
		DynamicObject type = new DynamicObject(EntityMetadataCache.getDataEntityType("pmbs_fundsource"));
		type.set("name", name);
		bill.getDynamicObjectCollection("sourceentry").addNew().set("sourceentry_fundresource", type);
	}

	private static void approve(DynamicObject row, int version, String result, String budget, String expense) {
		row.set("version", version);
		row.set("budgetapplyresult", result);
		row.set("yearbugappamt", new BigDecimal(budget));
		row.set("yearfiappamt", new BigDecimal(expense));
	}

	/**
	 * The result is checked on the row and the condition on its record; the amounts are checked on
	 * both. A null argument means the field must never have been set.
	 */
	private static void assertApproval(DynamicObject row, String result, String approvalCon, String budget, String expense) {
		DynamicObject record = stored(row.getPkValue(), F7);
		assertEquals(result, row.get("budgetapplyresult"));
		assertEquals(approvalCon, record.get("approvalcon"));
		for (DynamicObject object : new DynamicObject[]{row, record}) {
			assertEquals(budget == null ? null : new BigDecimal(budget), object.get("yearbugappamt"));
			assertEquals(expense == null ? null : new BigDecimal(expense), object.get("yearfiappamt"));
		}
	}

	/**
	 * Only the first row and its record carry the flag; a second row must keep none.
	 */
	private static void assertQuote(DynamicObject bill, Boolean quote) {
		DynamicObjectCollection rows = rows(stored(bill.getPkValue(), BILL));
		assertEquals(quote, rows.get(0).get("pmsgentry_isquote"));
		assertEquals(quote, stored(rows.get(0).getPkValue(), F7).get("isquote"));
		if (rows.size() > 1) {
			assertNull(rows.get(1).get("pmsgentry_isquote"));
		}
	}

	/**
	 * Midnight of 1 January in the default time zone, the same value the example uses for a year.
	 */
	private static Date year(int year) {
		return new GregorianCalendar(year, 0, 1).getTime();
	}

	private static DynamicObjectCollection rows(DynamicObject bill) {
		return bill.getDynamicObjectCollection("pmsgentry");
	}

	private static List<Object> seqs(DynamicObjectCollection rows) {
		return rows.stream().map(row -> row.get("seq")).collect(Collectors.toList());
	}

	/**
	 * Returns the same object, which now holds the ids that saving gave it and its rows.
	 */
	private static DynamicObject store(DynamicObject object) {
		SaveServiceHelper.save(new DynamicObject[]{object});
		return object;
	}

	private static DynamicObject synced(DynamicObject bill) {
		ProjectProposalHelper.syncProjectProposalF7(store(bill));
		return bill;
	}

	/**
	 * Returns a copy, so changes to it stay unsaved until it is stored again.
	 */
	private static DynamicObject stored(Object id, String entity) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	private static DynamicObject[] recordsOf(DynamicObject bill) {
		return BusinessDataServiceHelper.load(F7, "id", new QFilter[]{new QFilter("projectproposalid", "=", bill.getPkValue())});
	}

	/**
	 * Results are ordered by basedata id so the lists compare in a fixed order. The id must be a
	 * Number, or the cast fails.
	 */
	private static List<Long> links(String table, String idColumn, Object id) throws SQLException {
		List<Long> basedataIds = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:cr");
				PreparedStatement query = connection.prepareStatement(
						"select fbasedataid from " + table + " where " + idColumn + " = ? order by fbasedataid")) {
			query.setLong(1, ((Number) id).longValue());
			try (ResultSet rs = query.executeQuery()) {
				while (rs.next()) {
					basedataIds.add(rs.getLong(1));
				}
			}
		}
		return basedataIds;
	}
}
