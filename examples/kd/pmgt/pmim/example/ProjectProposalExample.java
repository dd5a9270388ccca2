/*
 * Does the host platform's part, as a plug-in would: stores a proposal bill with two years, then
 * builds its F7 records, audits the bill and the records, and sums the approved amounts, printing
 * what the helper stored.
 */
package kd.pmgt.pmim.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmim.business.helper.ProjectProposalHelper;

public class ProjectProposalExample {

	public static void main(String[] args) {
		// The F7 numbering reads the org from this shared context. No code-rule setting is made
		// for org 1001, the case the tests expect to take the billno.
		RequestContext.get().setOrgId(1001L);
		DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("pmim_projectproposal"));
		bill.set("billno", "LXSQ-0001");
		bill.set("billname", "Water supply upgrade");
		bill.set("org", named("bos_org", "Head office"));
		bill.set("currency", named("bd_currency", "CNY"));
		// Status B is neither temp-saved A nor checked C, which the tests expect to give
		// temp-saved records.
		bill.set("billstatus", "B");
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("pmsgentry");
		// The reported 2026 row is the one an audit is expected to leave unapproved.
		addRow(rows, 2026, true, "500000", "20000");
		// Basedata 9001 becomes the 2027 row's attachment, which sync is expected to link to that
		// row.
		addRow(rows, 2027, false, "300000", "15000").getDynamicObjectCollection("pmsgentry_attachment")
				.addNew().set("fbasedataid_id", 9001L);
		DynamicObjectCollection sources = bill.getDynamicObjectCollection("sourceentry");
		addSource(sources, "Government grant", "600000");
		addSource(sources, "Own funds", "200000");
		// Saving gives the bill and its rows ids, and the id is read only after this.
		SaveServiceHelper.save(new DynamicObject[]{bill});
		Object billId = bill.getPkValue();

		// Each step reloads the bill by id, so it sees what the previous step stored rather than
		// the object built above. Sync comes first because the later steps work on its records.
		ProjectProposalHelper.syncProjectProposalF7(BusinessDataServiceHelper.loadSingle(billId, "pmim_projectproposal"));
		ProjectProposalHelper.updateCurBillAndDataF7(BusinessDataServiceHelper.loadSingle(billId, "pmim_projectproposal"), ProjectProposalHelper.CTRL_AUDIT);
		QFilter[] ofBill = {new QFilter("projectproposalid", "=", billId)};
		ProjectProposalHelper.auditProjectProposalF7(BusinessDataServiceHelper.load("pmim_projectproposal_f7", "id", ofBill));
		// Summing comes after the audit, so the approved amounts set by the audit are already in
		// place.
		ProjectProposalHelper.updateSumAppAmt(BusinessDataServiceHelper.loadSingle(billId, "pmim_projectproposal"));

		// Years are stored as 1 January dates, so the year alone is printed.
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		for (DynamicObject f7 : BusinessDataServiceHelper.load("pmim_projectproposal_f7", "id", ofBill)) {
			System.out.printf("F7 %s number=%s year=%s status=%s approvalcon=%s%n", f7.getPkValue(), f7.get("number"),
					yearFormat.format(f7.getDate("year")), f7.get("status"), f7.get("approvalcon"));
			for (DynamicObject source : f7.getDynamicObjectCollection("funsourceentry")) {
				System.out.printf("  fund source %s: %s %s%n", source.get("seq"),
						source.getDynamicObject("fundsourcetype").get("name"), source.get("entryamt"));
			}
		}
		// The totals are read from a fresh load because updateSumAppAmt stored them, not the
		// copies held here.
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(billId, "pmim_projectproposal");
		System.out.printf("approved investment budget total: %s%napproved expense budget total: %s%n",
				stored.get("proinvestbudappamt"), stored.get("profinexbudappamt"));
	}

	private static DynamicObject addRow(DynamicObjectCollection rows, int year, boolean reported, String budget, String expense) {
		DynamicObject row = rows.addNew();
		// Seq is read after addNew, so the first row gets 1 and the second 2.
		row.set("seq", rows.size());
		// Month 0 is January.
		row.set("pmsgentry_year", new GregorianCalendar(year, 0, 1).getTime());
		row.set("pmsg_reportbudget", reported);
		row.set("pmsgentry_yearbugamt", new BigDecimal(budget));
		row.set("pmsgentry_yearfiamt", new BigDecimal(expense));
		row.set("version", 1);
		return row;
	}

	private static void addSource(DynamicObjectCollection sources, String fundSource, String amount) {
		DynamicObject source = sources.addNew();
		source.set("sourceentry_fundresource", named("pmbs_fundsource", fundSource));
		source.set("sourceentry_amount", new BigDecimal(amount));
	}

	/**
	 * Builds an unsaved object holding only a name. Org, currency and fund sources are embedded
	 * this way rather than looked up.
	 */
	private static DynamicObject named(String entity, String name) {
		DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
		object.set("name", name);
		return object;
	}
}
