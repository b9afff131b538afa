-- Tables of the tax declaration jobs and of the CTA rating, in their plainest form.

-- Local electricity tax lines, one per invoice and PoD.
create table if not exists ct_taxes_locales (id bigserial primary key, invoice_number varchar(255), type_piece varchar(255),
	invoice_date timestamp, pod varchar(255), code_insee varchar(255), num_departement bigint, conso numeric,
	start_date timestamp, end_date timestamp, taux_taxe numeric, type_taxe varchar(255), montant_taxe numeric,
	num_trimestre bigint, annee bigint);

-- Municipal (TCCFE) declaration, one line per code_insee and quarter.
create sequence if not exists ct_declaration_commune_seq;
create table if not exists ct_declaration_commune (id bigint primary key, code_insee varchar(255), conso numeric,
	taux_taxe numeric, type_taxe varchar(255), montant_taxe numeric, num_trimestre bigint, annee bigint,
	siren_commune_membre varchar(255), nom_commune_membre varchar(255), siren_collec_benef varchar(255),
	nom_collev_bened varchar(255), coeff_multiplicateur numeric, mail_commune varchar(255), nom_structure varchar(255),
	libelle varchar(255), adresse varchar(255), code_postal varchar(255), ville varchar(255),
	pourcentage_frais_declaration numeric, frais_declaration numeric, taxe_a_reverser numeric, date_integration timestamp,
	date_export timestamp, exported_file varchar(255));

-- Departmental (TDCFE) declaration, one line per departement and quarter.
create sequence if not exists ct_declaration_departement_seq;
create table if not exists ct_declaration_departement (id bigint primary key, num_departement varchar(255), conso numeric,
	taux_taxe numeric, type_taxe varchar(255), montant_taxe numeric, num_trimestre bigint, annee bigint,
	coeff_multiplicateur numeric, nom_structure varchar(255), libelle varchar(255), adresse varchar(255),
	code_postal varchar(255), ville varchar(255), iban_classique varchar(255), iban_auto varchar(255),
	mail_comptable varchar(255), siret_comptable varchar(255), taxe_a_reverser numeric, date_integration timestamp,
	date_export timestamp, exported_file varchar(255));

-- Transfers to the beneficiaries of the municipal tax.
create table if not exists ct_declaration_beneficiaire_commune (id bigserial primary key, type_taxe varchar(255),
	num_trimestre bigint, annee bigint, taxe_a_reverser numeric, iban_classique varchar(255), iban_auto varchar(255),
	nom_structure varchar(255), libelle varchar(255));

-- TURPE subscription rates per FTA (custom table TAB_ABO_TURPE).
create table if not exists tab_abo_turpe (id bigserial primary key, fta varchar(255), tarif_composante_soutirage numeric,
	tarif_composante_comptage numeric, tarif_composante_gestion numeric, date_debut timestamp, date_fin timestamp);

-- CTA coefficients (custom table TAB_COEFF_CTA).
create table if not exists tab_coeff_cta (id bigserial primary key, type_energie varchar(255), type_cta varchar(255),
	coef_cta numeric, code_prix varchar(255), date_debut timestamp, date_fin timestamp);
