-- Stand-in for the billing platform that loads and runs the scripts: the two platform tables that they read.
-- cf_values holds the custom field values as JSON, e.g. {"code_insee":[{"string":"75056"}],"coeff_multiplicateur":[{"double":1.2}]}.
create table if not exists cust_cei (id bigserial primary key, code varchar(255), cet_code varchar(255), cf_values text);
create table if not exists crm_provider (id bigserial primary key, code varchar(255), cf_values text);
