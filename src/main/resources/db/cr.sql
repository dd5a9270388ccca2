create table if not exists t_pmim_projectbdmsgdoc (fpkid bigint, fid bigint, fbasedataid bigint);
create table if not exists t_pmim_projectmsgdoc (fpkid bigint, fentryid bigint, fbasedataid bigint);
