/*
 * Keeps a project proposal bill and its per-year "pmim_projectproposal_f7" records in step, in
 * both directions. syncProjectProposalF7 rebuilds the F7 records from the bill's pmsgentry rows,
 * and syncProjectProposalF72BillData writes one F7 record back into an existing, inserted or
 * appended row. Each row and its F7 record share the same id, which is how the other methods find
 * one from the other. Guard methods cancel operations based on business status, a duplicate year,
 * or references from investment budget plans. On submit, audit and their reversals, quote flags
 * and approved amounts change on both sides, and updateSumAppAmt recomputes the bill's approved
 * totals from the newest version of each year; attachment links are kept in side tables through
 * direct SQL on the cr route.
 */
package kd.pmgt.pmim.business.helper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.projectProposal.AddPmsgEntryTypeEnum;
import kd.pmgt.pmbs.common.enums.projectProposal.BizStatusEnum;

/**
 * @Description 立项申请公共类
 */
public class ProjectProposalHelper {

	/**
	 * Operation keys that updateCurBillAndDataF7 compares against; submit and unsubmit share one
	 * branch, audit and unaudit another.
	 */
	public final static String CTRL_SUBMIT = "submit";
	public final static String CTRL_UNSUBMIT = "unsubmit";
	public final static String CTRL_AUDIT = "audit";
	public final static String CTRL_UNAUDIT = "unaudit";


	private static final Log logger = LogFactory.getLog(ProjectProposalHelper.class);

	public final static String BOS_ATTACHMENT = "bos_attachment";
	//附件大小
	private static final String BOS_ATTACHMENT_FATTACHMENTSIZE = "fattachmentsize";
	//编码
	private static final String BOS_ATTACHMENT_FNUMBER = "fnumber";
	//文件名称
	private static final String BOS_ATTACHMENT_FATTACHMENTNAME = "fattachmentname";
	//文件id
	private static final String BOS_ATTACHMENT_FFILEID = "ffileid";
	//文件类型
	private static final String BOS_ATTACHMENT_FEXTNAME = "fextname";
	//创建人
	private static final String BOS_ATTACHMENT_FCREATEMEN = "fcreatemen";
	//创建时间
	private static final String BOS_ATTACHMENT_FCREATETIME = "fcreatetime";
	//修改时间
	private static final String BOS_ATTACHMENT_FMODIFYTIME = "fmodifytime";

	private static final String BOS_ATTACHMENT_FINTERID = "finterid";

	public final static String BD_ATTACHMENT = "bd_attachment";
	//附件id
	private static final String BD_ATTACHMENT_ID = "id";
	//附件大小
	private static final String BD_ATTACHMENT_SIZE = "size";
	//附件名称
	private static final String BD_ATTACHMENT_NAME = "name";
	//附件编码
	private static final String BD_ATTACHMENT_NUMBER = "number";
	//附件uid
	private static final String BD_ATTACHMENT_UID = "uid";
	//附件url
	private static final String BD_ATTACHMENT_URL = "url";
	//文件类型
	private static final String BD_ATTACHMENT_TYPE = "type";
	//创建时间
	private static final String BD_ATTACHMENT_CREATETIME = "createtime";
	//创建人
	private static final String BD_ATTACHMENT_CREATOR = "creator";
	//修改时间
	private static final String BD_ATTACHMENT_MODIFYTIME = "modifytime";
	//状态
	private static final String BD_ATTACHMENT_STATUS = "status";

	private static final String BD_ATTACHMENT_TEMPFILE = "tempfile";

	/**
	 * @Description 根据立项申请分录重新生成立项申请F7数据
	 * @Param [projectProposal]
	 * @return void
	 */
	public static void syncProjectProposalF7(DynamicObject projectProposal) {

		//根据立项申请id删除F7数据
		DeleteServiceHelper.delete("pmim_projectproposal_f7", new QFilter[]{new QFilter("projectproposalid","=", String.valueOf(projectProposal.getPkValue()))});
		//资金来源条目
		DynamicObjectCollection fundSources = projectProposal.getDynamicObjectCollection("sourceentry");
		// Each pmsgentry row becomes exactly one F7 record, so the array is sized to the row count
		// and every slot is filled by the loop. Because the bill's old F7 records were deleted
		// just above, the batch save at the end inserts a fresh set.
		DynamicObjectCollection entrys = projectProposal.getDynamicObjectCollection("pmsgentry");
		DynamicObject[] dynamicObjects = new DynamicObject[entrys.size()];
		int index = 0;
		for (DynamicObject entry:entrys){
			// Metadata is read and a new object built on every pass, so no state is carried from
			// one row's record into the next.
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmim_projectproposal_f7");
			DynamicObject proProposalF7 = new DynamicObject(dt);
			// 获取单据编码规则
			CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pmim_projectproposal_f7", proProposalF7, String.valueOf(RequestContext.get().getOrgId()));
			// 设置单据编码
			if (null != codeRuleInfo) {
				// With no code rule for the current org, the bill number is used instead, so then
				// every F7 record of the same bill carries the same number.
				proProposalF7.set("number", CodeRuleServiceHelper.getNumber(codeRuleInfo, proProposalF7));
			} else {
				proProposalF7.set("number", projectProposal.get("billno"));
			}
			proProposalF7.set("name",projectProposal.get("billname"));
			proProposalF7.set("projectkind",projectProposal.get("projectkind"));
			proProposalF7.set("projectproposalid",projectProposal.getPkValue());
			proProposalF7.set("enable",1);
			proProposalF7.set("org",projectProposal.get("org"));
			proProposalF7.set("useorg",projectProposal.get("org"));
			// The F7 id is the row's own id; exists and loadSingle calls elsewhere rely on this to
			// go from a row to its F7 record.
			proProposalF7.set("id",entry.getPkValue());
			proProposalF7.set("year",entry.get("pmsgentry_year"));
			proProposalF7.set("yearbugamt",entry.get("pmsgentry_yearbugamt"));
			proProposalF7.set("yearfiamt",entry.get("pmsgentry_yearfiamt"));
			proProposalF7.set("arrearsamt",entry.get("pmsgentry_arrearsamt"));
			proProposalF7.set("lastyearbugamt",entry.get("pmsgentry_lastyearbugamt"));
			proProposalF7.set("lastyearfiamt",entry.get("pmsgentry_lastyearfiamt"));
			proProposalF7.set("projectstatus",entry.get("pmsgentry_projectstatus"));
			proProposalF7.set("version",entry.get("version"));
			proProposalF7.set("datasource","projectProposal");
			// Only a checked bill gives checked records; every other bill status, including blank,
			// maps to temp-save.
			String billStatus = projectProposal.getString("billstatus");
			if (StatusEnum.CHECKED.getValue().equals(billStatus)) {
				proProposalF7.set("status",StatusEnum.CHECKED.getValue());
			} else {
				proProposalF7.set("status",StatusEnum.TEMPSAVE.getValue());
			}
			proProposalF7.set("reportorg",entry.get("pmsg_reportorg"));
			// Records start as not accepted; approvalcon then reflects the row's report flag,
			// report when reported, pass otherwise.
			proProposalF7.set("accepted",false);
			//申报则为申报，不申报即为通过
			if (entry.getBoolean("pmsg_reportbudget")){
				proProposalF7.set("approvalcon","report");
			} else {
				proProposalF7.set("approvalcon","pass");
			}
			proProposalF7.set("sourceorg",projectProposal.get("org"));
			proProposalF7.set("budgetapplyresult",entry.get("budgetapplyresult"));
			proProposalF7.set("reportbudget",entry.get("pmsg_reportbudget"));
			//币别取自主单据
			proProposalF7.set("currency",projectProposal.get("currency"));
			// Each attachment link on the row is written to t_pmim_projectbdmsgdoc with the link's
			// own id, the row id and the attachment basedata id.
			DynamicObjectCollection entryAttachments = entry.getDynamicObjectCollection("pmsgentry_attachment");
			for (DynamicObject entryAttachment:entryAttachments){
				// 写入分录附件关联
				String insertSql = "insert into t_pmim_projectbdmsgdoc (fpkid,fid,fbasedataid) values (" + entryAttachment.getPkValue() + "," + entry.getPkValue() + "," + entryAttachment.get("fbasedataid_id") + ")";
				DB.execute(DBRoute.of("cr"),insertSql);
			}
			// The bill's fund sources are copied in full into every F7 record, so a bill with two
			// rows and three sources yields six source lines. Seq is read after addNew, giving 1,
			// 2, 3 for three sources; with no sources the entry is left as created.
			if (fundSources.size()>0) {
				DynamicObjectCollection sourceEntry = proProposalF7.getDynamicObjectCollection("funsourceentry");
				sourceEntry.clear();
				fundSources.forEach(fundSource -> {
					DynamicObject source = sourceEntry.addNew();
					source.set("seq",sourceEntry.size());
					source.set("fundsourcetype",fundSource.getDynamicObject("sourceentry_fundresource"));
					source.set("investcurrency",fundSource.getDynamicObject("sourceentry_currency"));
					source.set("entryamt",fundSource.getBigDecimal("sourceentry_amount"));
					source.set("formofinvest",fundSource.getString("sourceentry_formofinvest"));
					source.set("currententryamt",fundSource.getBigDecimal("currententryamt"));
					source.set("scale",fundSource.getBigDecimal("sourceentry_scale"));
					source.set("comment",fundSource.getString("sourceentry_remark"));
				});
			}
			dynamicObjects[index] = proProposalF7;
			index ++;
		}
		// All records are saved in one batch after the loop; an empty pmsgentry saves an empty
		// array.
		SaveServiceHelper.save(dynamicObjects);
	}

	/**
	 * @Description 修改、调整或续报时将F7数据同步到立项申请pmsgentry分录
	 * @Param [projectProposalf7 F7数据, modify true 修改 false 新增, type 新增类型, selectRow 选中的分录行]
	 * @return void
	 */
	public static void syncProjectProposalF72BillData(DynamicObject projectProposalf7, Boolean modify, String type, int selectRow) {
		// The F7 record stores the bill id as a string; a non-numeric value throws
		// NumberFormatException before anything loads.
		Long billId = Long.parseLong(projectProposalf7.getString("projectproposalid"));
		DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(billId, "pmim_projectproposal");
		DynamicObjectCollection pmsgEntry = projectProposal.getDynamicObjectCollection("pmsgentry");
		DynamicObject  entry = null;
		// selectRow is a zero-based row index. Modify reuses that row, ADJUST inserts a new row
		// right after it, and RESUBMIT appends one at the end. For rows [A,B,C] and selectRow 1,
		// ADJUST gives [A,B,new,C]. With modify false and any other type, entry stays null and
		// nothing is written.
		if (modify) {
			entry = pmsgEntry.get(selectRow);
		} else if (AddPmsgEntryTypeEnum.ADJUST.getValue().equals(type)){
			entry = new DynamicObject(pmsgEntry.getDynamicObjectType());
			pmsgEntry.add(selectRow + 1, entry);
		} else if (AddPmsgEntryTypeEnum.RESUBMIT.getValue().equals(type)) {
			entry = pmsgEntry.addNew();
		}
		if (entry != null ) {
			// Copying the F7 id keeps the row and the F7 record on the same key.
			entry.set("id",projectProposalf7.get("id"));
			// A new row temporarily gets seq equal to the row count. For an inserted ADJUST row
			// that is out of order, such as seq 4 in position 3, so reSetPMSGEntrySeq renumbers
			// all rows after the save.
			if (!modify)
				entry.set("seq", pmsgEntry.size());
			entry.set("pmsgentry_year",projectProposalf7.get("year"));
			entry.set("pmsgentry_yearbugamt",projectProposalf7.get("yearbugamt"));
			entry.set("pmsgentry_yearfiamt",projectProposalf7.get("yearfiamt"));
			entry.set("pmsgentry_arrearsamt",projectProposalf7.get("arrearsamt"));
			entry.set("pmsgentry_lastyearbugamt",projectProposalf7.get("lastyearbugamt"));
			entry.set("pmsgentry_lastyearfiamt",projectProposalf7.get("lastyearfiamt"));
			entry.set("pmsgentry_projectstatus",projectProposalf7.get("projectstatus"));
			entry.set("version",projectProposalf7.get("version"));
			entry.set("pmsg_reportbudget",projectProposalf7.get("reportbudget"));
			entry.set("pmsg_reportorg",projectProposalf7.get("reportorg"));
			// A row that is not reported is approved at once: result PASS, quoted, and approved
			// amounts equal to the requested ones. A reported row has its result cleared and
			// approved amounts set to zero until a budget outcome arrives.
			boolean isReport = projectProposalf7.getBoolean("reportbudget");
			if (!isReport){
				entry.set("budgetapplyresult","PASS");
				entry.set("pmsgentry_isquote",Boolean.TRUE);
				entry.set("yearbugappamt",projectProposalf7.get("yearbugamt"));
				entry.set("yearfiappamt",projectProposalf7.get("yearfiamt"));
			}else {
				entry.set("budgetapplyresult",null);
				entry.set("pmsgentry_isquote",Boolean.FALSE);
				entry.set("yearbugappamt",BigDecimal.ZERO);
				entry.set("yearfiappamt",BigDecimal.ZERO);
			}
			// Attachment links are rewritten straight in the database, apart from the bill save
			// that follows.
			syncAttachmentToEntry(projectProposalf7);
			// An edited row only needs an update of the loaded bill. A new row is saved first,
			// then renumbered, and the rows are updated once more.
			if (modify) SaveServiceHelper.update(new DynamicObject[]{projectProposal});
			else {
				SaveServiceHelper.save(new DynamicObject[]{projectProposal});
				reSetPMSGEntrySeq(pmsgEntry);
			}
		}
	}

	/**
	 * Replaces the link rows in t_pmim_projectmsgdoc for this F7 id by deleting them all and
	 * inserting one per attachment. Running it twice gives the same rows, and an empty attachment
	 * field leaves none.
	 */
	private static void syncAttachmentToEntry(DynamicObject projectProposalF7) {
		String deleteSql = "delete from t_pmim_projectmsgdoc where fentryid = " + projectProposalF7.getPkValue();
		DB.execute(DBRoute.of("cr"),deleteSql);
		DynamicObjectCollection attachments = projectProposalF7.getDynamicObjectCollection("attachmentfield");
		for (DynamicObject attachment:attachments){
			String insertSql = "insert into t_pmim_projectmsgdoc (fpkid,fentryid,fbasedataid) values (" + attachment.getPkValue() + "," + projectProposalF7.getPkValue() + "," + attachment.get("fbasedataid_id") + ")";
			DB.execute(DBRoute.of("cr"),insertSql);
		}
	}

	/**
	* @Description 立项申请中已存在同一年度的数据时提示并取消新增
	* @Param [ projectProposalf7, view, args]
	* @return void
	*/
	public static void checkEnable2Import(DynamicObject projectProposalf7, IFormView view, BeforeDoOperationEventArgs args){
		// The duplicate check runs against the stored bill, not against rows still being edited in
		// a form.
		Long billId = Long.parseLong(projectProposalf7.getString("projectproposalid"));
		DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(billId, "pmim_projectproposal");
		DynamicObjectCollection pmsgEntry = projectProposal.getDynamicObjectCollection("pmsgentry");
		// Years are compared by calendar year in the system default time zone, and the F7 record
		// must carry a year, because getDate returning null would throw here.
		LocalDate year = projectProposalf7.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

		// Rows without a year are skipped. The first row in the same calendar year shows a tip
		// with that year, cancels the operation and stops the scan.
		for (DynamicObject entry:pmsgEntry){
			if(null == entry.get("pmsgentry_year")){
				continue;
			}
			LocalDate entryYear = ((Date) entry.get("pmsgentry_year")).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			if (entryYear != null && year.getYear() == entryYear.getYear()) {
				view.showTipNotification(String.format(ResManager.loadKDString("已存在%s年数据，无法新增。","ProjectProposalHelper_15","pmgt-pmim-business"),year.getYear()));
				args.setCancel(true);
				return;
			}
		}
	}

	/**
	* @Description 重新设置分录行号并保存
	* @Param [entries]
	* @return void
	*/
	public static void reSetPMSGEntrySeq(DynamicObjectCollection entries){
		// Renumbers seq as 1..n in collection order, then writes the rows themselves with a direct
		// update and does not save the bill.
		for (int i = 0; i< entries.size(); i++) {
			entries.get(i).set("seq", i + 1);
		}
		SaveServiceHelper.update(entries.toArray(new DynamicObject[entries.size()]));
	}

	/**
	 * @Description 根据项目业务状态限制可执行的操作
	 * @Param [view, projectProposal, args, type]
	 * @return boolean
	 */

	public static boolean checkCanDoOperation(IFormView view, DynamicObject projectProposal, BeforeDoOperationEventArgs args,String type) {
		//根据项目业务状态进行校验是否允许继续编辑
		String bizStatus = projectProposal.getString("bizstatus");
		// Cancelled and completed projects block the operation. The tip depends on type, but a
		// type other than adjust, resubmit or deleteentry still cancels, just with no message. Any
		// other status, blank included, returns true and leaves args untouched.
		if (BizStatusEnum.CANCEL.getValue().equals(bizStatus)) {
			if (AddPmsgEntryTypeEnum.ADJUST.getValue().equals(type)) view.showTipNotification(ResManager.loadKDString("项目已作废，无法调整。","ProjectProposalHelper_16","pmgt-pmim-business"));
			else if (AddPmsgEntryTypeEnum.RESUBMIT.getValue().equals(type)) view.showTipNotification(ResManager.loadKDString("项目已作废，无法续报。","ProjectProposalHelper_17","pmgt-pmim-business"));
			else if ("deleteentry".equals(type)) view.showTipNotification(ResManager.loadKDString("项目已作废，无法删除行。","ProjectProposalHelper_18","pmgt-pmim-business"));
			args.setCancel(true);
			return false;
		} else if (BizStatusEnum.COMPLETE.getValue().equals(bizStatus)) {
			if (AddPmsgEntryTypeEnum.ADJUST.getValue().equals(type)) view.showTipNotification(ResManager.loadKDString("项目已完结，无法调整。","ProjectProposalHelper_19","pmgt-pmim-business"));
			else if (AddPmsgEntryTypeEnum.RESUBMIT.getValue().equals(type)) view.showTipNotification(ResManager.loadKDString("项目已完结，无法续报。","ProjectProposalHelper_20","pmgt-pmim-business"));
			else if ("deleteentry".equals(type)) view.showTipNotification(ResManager.loadKDString("项目已完结，无法删除行。","ProjectProposalHelper_21","pmgt-pmim-business"));
			args.setCancel(true);
			return false;
		}
		return true;
	}

	/**
	* @Description 校验立项申请数据是否已被投资预算计划引用
	* @Param [projectProposalF7Id]
	* @return boolean true 已经被引用 false 没有被引用
	*/
	public static boolean checkProjectProposalF7IsRefenced(Object projectProposalF7Id) {
		// A plan counts as a reference when any inventry row points at this F7 id; only the id
		// field is loaded, and one match is enough to return true.
		QFilter entryFilter = new QFilter("inventry.inventry_projectproposal.id","=",projectProposalF7Id);
		DynamicObject[] investBudgetPlans = BusinessDataServiceHelper.load("pmim_investbugetplan","id",new QFilter[]{entryFilter});
		return investBudgetPlans.length > 0;
	}

	/**
	 * @Description 审核立项申请F7数据
	 * @Param [dynamicObjects]
	 * @return void
	 */
	public static void auditProjectProposalF7(DynamicObject[] dynamicObjects){
		// Primary keys are collected in array order so that every record can be handled in one
		// operation call.
		Object[] ids = new Object[dynamicObjects.length];
		int i = 0;
		for (DynamicObject dynamicObject:dynamicObjects){
			ids[i] = dynamicObject.getPkValue();
			i ++;
		}
		OperateOption option = OperateOption.create();
		//跳过权限校验直接操作
		option.setVariableValue("ishasright", Boolean.TRUE.toString());
		// A single audit call covers all ids with the permission option set above; the operation
		// result is not read here.
		OperationServiceHelper.executeOperate("audit", "pmim_projectproposal_f7", ids, option);
	}

	/**
	 * @Description 提交、撤销、审核、反审核时同步更新分录和F7数据
	 * @Param [projectProposal, operateKey]
	 * @return void
	 */
	public static void updateCurBillAndDataF7(DynamicObject projectProposal, String operateKey) {
		DynamicObjectCollection entries = projectProposal.getDynamicObjectCollection("pmsgentry");
		//是否申报预算
		boolean isReport = projectProposal.getBoolean("reportbudget");
		if (CTRL_SUBMIT.equals(operateKey) || CTRL_UNSUBMIT.equals(operateKey)){
			// Submit and unsubmit touch only the first row and its F7 record, setting the quote
			// flag on submit and clearing it on unsubmit.
			Boolean isQuote = operateKey.equals(CTRL_SUBMIT) ? Boolean.TRUE : Boolean.FALSE;
			if (entries.size()> 0 && !isReport) {
				DynamicObject entry = entries.get(0);
				entry.set("pmsgentry_isquote", isQuote);
				// The F7 record is updated only if one exists with the row's id; the bill is saved
				// either way.
				if(QueryServiceHelper.exists("pmim_projectproposal_f7", entry.getPkValue())){
					DynamicObject dataF7 = BusinessDataServiceHelper.loadSingle(entry.getPkValue(), "pmim_projectproposal_f7");
					dataF7.set("isquote", isQuote);
					SaveServiceHelper.update(dataF7);
				}
				SaveServiceHelper.update(projectProposal);
			}
		} else if (CTRL_AUDIT.equals(operateKey) || CTRL_UNAUDIT.equals(operateKey)){
			if (entries.size()> 0 && !isReport) {
				//过滤出不申报的分录
				List<DynamicObject> cols= entries.stream().filter(entry -> !entry.getBoolean("pmsg_reportbudget")).collect(Collectors.toList());
				if (cols.size() > 0){
					DynamicObject[] updateDataF7s = new DynamicObject[cols.size()];
					Boolean isQuote =  operateKey.equals(CTRL_AUDIT) ? Boolean.TRUE : Boolean.FALSE;
					for (int i = 0; i < cols.size();i++){
						DynamicObject col = cols.get(i);
						//修改子单据中是否引用字段
						col.set("pmsgentry_isquote", isQuote);
						//修改子单据中批复结论
						String applyResult = operateKey.equals(CTRL_AUDIT) ? "PASS" : "";
						col.set("budgetapplyresult", applyResult);
						//修改子单据中本年批复年度投资预算额
						BigDecimal yearBugAppAmt = operateKey.equals(CTRL_AUDIT) ? col.getBigDecimal("pmsgentry_yearbugamt") : BigDecimal.ZERO;
						col.set("yearbugappamt", yearBugAppAmt);
						//修改子单据中本年批复费用支出预算
						BigDecimal yearFiAppAmt = operateKey.equals(CTRL_AUDIT) ? col.getBigDecimal("pmsgentry_yearfiamt") : BigDecimal.ZERO;
						col.set("yearfiappamt", yearFiAppAmt);
						if(QueryServiceHelper.exists("pmim_projectproposal_f7", col.getPkValue())){
							DynamicObject dataF7 = BusinessDataServiceHelper.loadSingle(col.getPkValue(), "pmim_projectproposal_f7");
							//修改f7中是否引用字段
							dataF7.set("isquote", isQuote);

							//修改f7中审批结论
							String approvalCon = operateKey.equals(CTRL_AUDIT) ? "pass" : "";
							dataF7.set("approvalcon", approvalCon);

							//修改f7中的批复结论
							dataF7.set("budgetapplyresult", applyResult);
							//修改f7中本年批复年度投资预算额
							dataF7.set("yearbugappamt", yearBugAppAmt);
							//修改f7中本年批复费用支出预算
							dataF7.set("yearfiappamt",yearFiAppAmt);

							// Slot i of updateDataF7s matches position i in cols and is filled only
							// when that row's F7 record exists; empty slots are left out of the update.
							updateDataF7s[i] = dataF7;
						}
					}
					//批量更新f7
					SaveServiceHelper.update(Arrays.stream(updateDataF7s).filter(Objects::nonNull).toArray(DynamicObject[]::new));
					// Only the expense total is recomputed here, over PASS rows. After audit every
					// filtered row is PASS, so rows with yearfiamt 100 and 50 give 150. After
					// unaudit no row is PASS and the total is zero.
					BigDecimal sumYearFiAppAmt = BigDecimal.ZERO;
					for(int i = 0; i< cols.size();i++) {
						//汇总批复通过的费用支出预算到主单据
						DynamicObject col = cols.get(i);
						String applyResult = col.getString("budgetapplyresult");
						if ("PASS".equals(applyResult)) sumYearFiAppAmt = sumYearFiAppAmt.add(col.getBigDecimal("yearfiappamt"));
					}
					projectProposal.set("profinexbudappamt",sumYearFiAppAmt);
				}
			}
			// In the audit branch the bill is updated even when no row qualified, so the rows'
			// changed fields are persisted with it.
			SaveServiceHelper.update(projectProposal);
		}
	}

	/**
	 * Recomputes both approved totals on the bill, counting only the newest version of each year
	 * and only when that version is PASS, then updates the bill.
	 */
	public static void updateSumAppAmt(DynamicObject projectProposal){
		// 本年批复投资预算合计
		BigDecimal approveTotalAmt = BigDecimal.ZERO;
		// 本年批复费用支出预算合计
		BigDecimal approveFinExTotalAmt = BigDecimal.ZERO;
		//每个年度取版本最新的分录
		Map<Integer, DynamicObject> newVersionMap = new HashMap<>();
		// 立项分录
		DynamicObjectCollection pmsgEntries = projectProposal.getDynamicObjectCollection("pmsgentry");
		// Rows with a blank result or no year are ignored, so they never compete for the newest
		// version of their year.
		for (DynamicObject entry : pmsgEntries) {
			String applyResult = entry.getString("budgetapplyresult");
			if (!StringUtils.isBlank(applyResult) && entry.getDate("pmsgentry_year") != null) {
				LocalDate curYear = entry.getDate("pmsgentry_year").toInstant().atZone(ZoneId.systemDefault())
						.toLocalDate();
				Integer year = curYear.getYear();
				DynamicObject newestEntry = newVersionMap.get(year);
				if (newestEntry == null) {
					newVersionMap.put(year,entry);
					continue;
				}
				BigDecimal version1  = newestEntry.getBigDecimal("version");
				BigDecimal version2  = entry.getBigDecimal("version");
				// A higher version replaces the stored row, and on a tie the first row seen is
				// kept. A null version on either row would throw here. For 2023 rows at versions 1
				// and 2, version 2 wins.
				if (version1.compareTo(version2) < 0)
					newVersionMap.put(year, entry);
			}
		}
		if (newVersionMap.size() > 0) {
			for (Map.Entry<Integer, DynamicObject> newVersion : newVersionMap.entrySet()) {
				DynamicObject entry  = newVersion.getValue();
				String applyResult = entry.getString("budgetapplyresult");
				// Only the newest row of a year can count. If 2023's version 2 is not PASS, 2023
				// adds nothing, even when version 1 was PASS.
				if ("PASS".equals(applyResult)) {
					approveTotalAmt = approveTotalAmt.add(entry.getBigDecimal("yearbugappamt"));
					approveFinExTotalAmt = approveFinExTotalAmt.add(entry.getBigDecimal("yearfiappamt"));
				}
			}
		}
		// With no qualifying rows both totals are written as zero rather than left as they were.
		projectProposal.set("proinvestbudappamt",approveTotalAmt);
		projectProposal.set("profinexbudappamt",approveFinExTotalAmt);
		SaveServiceHelper.update(new DynamicObject[]{projectProposal});
	}
}
