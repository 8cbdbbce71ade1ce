-- Database schema, version 1.2 (reqdbversion). Run once on an empty database (Tools > Init, or psql -f).
-- Every model table: id serial, "createdAt", "modifiedAt" (kept current by the touch_modified trigger).
-- Constraint names are the ones the model code matches in error messages; keep them.

CREATE FUNCTION touch_modified() RETURNS trigger LANGUAGE plpgsql AS $f$
BEGIN
    NEW."modifiedAt" := now();
    RETURN NEW;
END $f$;

CREATE TABLE "Role" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL CONSTRAINT role_name_un UNIQUE,
    description text,
    privileges text
);

CREATE TABLE "Country" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL CONSTRAINT country_name_un UNIQUE
);

CREATE TABLE "Province" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL CONSTRAINT province_name_un UNIQUE
);

CREATE TABLE "Currency" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL CONSTRAINT currency_name_un UNIQUE,
    iso text NOT NULL CONSTRAINT currency_iso_un UNIQUE
);

CREATE TABLE "Format" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL CONSTRAINT format_name_un UNIQUE,
    format text NOT NULL CONSTRAINT format_format_un UNIQUE,
    description text
);

CREATE TABLE "Branch" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL,
    description text
);

CREATE TABLE "Division" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "branchId" integer NOT NULL CONSTRAINT division_branch_fk REFERENCES "Branch" ON DELETE CASCADE,
    name text NOT NULL,
    description text
);

CREATE TABLE "InstitutionType" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL CONSTRAINT institution_type_name_un UNIQUE,
    description text
);

CREATE TABLE "Institution" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL,
    "typeId" integer NOT NULL CONSTRAINT institution_type_fk REFERENCES "InstitutionType",
    street text, number text, apt text, zip text, city text,
    "provinceId" integer CONSTRAINT institution_province_fk REFERENCES "Province",
    "countryId" integer CONSTRAINT institution_country_fk REFERENCES "Country",
    phone text, fax text, iban text, email text, www text,
    executor boolean NOT NULL DEFAULT false
);

-- password holds the md5 hex of the plain password (Employee.java hashes it; InitDialog uses md5()).
CREATE TABLE "Employee" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "firstName" text, "lastName" text, title text, position text,
    login text NOT NULL CONSTRAINT employee_login_un UNIQUE,
    password text,
    "roleId" integer CONSTRAINT employee_role_fk REFERENCES "Role",
    street text, number text, apt text, zip text, city text,
    "provinceId" integer CONSTRAINT employee_province_fk REFERENCES "Province",
    "countryId" integer CONSTRAINT employee_country_fk REFERENCES "Country",
    phone text, mobile text, email text,
    blocked boolean NOT NULL DEFAULT false,
    root boolean NOT NULL DEFAULT false
);

CREATE TABLE "Session" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "employeeId" integer NOT NULL CONSTRAINT session_employee_fk REFERENCES "Employee" ON DELETE CASCADE,
    license text,
    "endedAt" timestamp
);

CREATE TABLE "Lock" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "sessionId" integer NOT NULL CONSTRAINT lock_session_fk REFERENCES "Session" ON DELETE CASCADE,
    model text NOT NULL,
    identifier integer NOT NULL
);

-- "employeeId" NULL = global setting (e.g. db.version, app.setting.* defaults).
CREATE TABLE "Setting" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "employeeId" integer CONSTRAINT setting_employee_fk REFERENCES "Employee" ON DELETE CASCADE,
    name text NOT NULL,
    value text
);

CREATE TABLE "Bookmark" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "employeeId" integer NOT NULL CONSTRAINT bookmark_employee_fk REFERENCES "Employee" ON DELETE CASCADE,
    "modelClass" text NOT NULL,
    "modelId" integer NOT NULL,
    CONSTRAINT bookmark_un UNIQUE ("employeeId", "modelClass", "modelId")
);

CREATE TABLE "Settlement" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    type text NOT NULL,
    amount integer NOT NULL DEFAULT 0,
    "currencyId" integer NOT NULL CONSTRAINT settlement_currency_fk REFERENCES "Currency",
    limited boolean NOT NULL DEFAULT false,
    "limit" integer NOT NULL DEFAULT 0,
    overtime integer NOT NULL DEFAULT 0
);

-- firstname/lastname: lower-case copies for the advanced case filter, which writes "CustomerPerson".firstName unquoted.
CREATE TABLE "Person" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text, "firstName" text, "lastName" text, "fullName" text,
    nip text, pesel text, regon text, krs text,
    street text, number text, apt text, zip text, city text,
    "provinceId" integer CONSTRAINT person_province_fk REFERENCES "Province",
    "countryId" integer CONSTRAINT person_country_fk REFERENCES "Country",
    correspondence boolean NOT NULL DEFAULT false,
    "cStreet" text, "cNumber" text, "cApt" text, "cZip" text, "cCity" text,
    "cProvinceId" integer CONSTRAINT person_cprovince_fk REFERENCES "Province",
    "cCountryId" integer CONSTRAINT person_ccountry_fk REFERENCES "Country",
    iban text,
    vat boolean NOT NULL DEFAULT false,
    phone text, mobile text, fax text, email text, www text,
    type text NOT NULL DEFAULT 'PERSONAL',
    "typeDescription" text,
    comment text,
    "settlementId" integer CONSTRAINT person_settlement_fk REFERENCES "Settlement" ON DELETE SET NULL,
    customer boolean NOT NULL DEFAULT false,
    login varchar(255),
    passwd varchar(255),
    online_access boolean NOT NULL DEFAULT false,
    "createdBy" integer CONSTRAINT fk_person_employer_created_by REFERENCES "Employee"(id) ON DELETE NO ACTION ON UPDATE CASCADE,
    "enteredAt" date,
    "dataSource" text,
    "dataTransfer" text,
    "dataObjection" text,
    firstname text GENERATED ALWAYS AS ("firstName") STORED,
    lastname text GENERATED ALWAYS AS ("lastName") STORED
);

CREATE TABLE "Contact" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "firstName" text NOT NULL, "lastName" text NOT NULL,
    concern text, position text, phone text, mobile text, email text
);

CREATE TABLE "PersonContact" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "personId" integer NOT NULL CONSTRAINT personcontact_person_fk REFERENCES "Person" ON DELETE CASCADE,
    "contactId" integer NOT NULL CONSTRAINT personcontact_contact_fk REFERENCES "Contact" ON DELETE CASCADE
);

CREATE TABLE "Plenipotentiary" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL,
    street text, number text, apt text, zip text, city text,
    "provinceId" integer CONSTRAINT plenipotentiary_province_fk REFERENCES "Province",
    "countryId" integer CONSTRAINT plenipotentiary_country_fk REFERENCES "Country",
    phone text, email text, comment text
);

CREATE TABLE "Case" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "formatId" integer CONSTRAINT case_format_fk REFERENCES "Format",
    number text NOT NULL CONSTRAINT case_number_un UNIQUE,
    status text NOT NULL DEFAULT 'OPENED',
    "plenipotentiaryId" integer NOT NULL CONSTRAINT case_plenipotentiary_fk REFERENCES "Employee",
    "leaderId" integer NOT NULL CONSTRAINT case_leader_fk REFERENCES "Employee",
    "openingDate" date NOT NULL,
    "closingDate" date,
    suitor text,
    "activeDesc" text,
    "pasiveDesc" text,
    "atNoCharge" boolean NOT NULL DEFAULT false,
    "branchId" integer CONSTRAINT case_branch_fk REFERENCES "Branch",
    "divisionId" integer CONSTRAINT case_division_fk REFERENCES "Division",
    base text
);

-- With a format, the number is made here: $P$ plenipotentiary initials, $Y$ year and $M$ month of the opening
-- date, $N$ the first free sequence number. Done on insert, and on update when the format changes or no number is given.
CREATE FUNCTION case_number() RETURNS trigger LANGUAGE plpgsql AS $f$
DECLARE
    f text;
    p text;
    n integer;
    num text;
BEGIN
    IF NEW."formatId" IS NULL OR (TG_OP = 'UPDATE' AND NEW."formatId" IS NOT DISTINCT FROM OLD."formatId"
            AND coalesce(NEW.number, '') <> '') THEN
        RETURN NEW;
    END IF;
    SELECT format INTO f FROM "Format" WHERE id = NEW."formatId";
    SELECT upper(left(coalesce("firstName", ''), 1) || left(coalesce("lastName", ''), 1)) INTO p
        FROM "Employee" WHERE id = NEW."plenipotentiaryId";
    f := replace(replace(replace(f, '$P$', coalesce(p, '')), '$Y$', coalesce(to_char(NEW."openingDate", 'YYYY'), '')),
        '$M$', coalesce(to_char(NEW."openingDate", 'MM'), ''));
    SELECT count(*) + 1 INTO n FROM "Case" WHERE "formatId" = NEW."formatId" AND id <> NEW.id
        AND number LIKE replace(replace(replace(f, '%', '\%'), '_', '\_'), '$N$', '%');
    LOOP
        num := replace(f, '$N$', n::text);
        EXIT WHEN NOT EXISTS (SELECT 1 FROM "Case" WHERE number = num AND id <> NEW.id);
        n := n + 1;
    END LOOP;
    NEW.number := num;
    RETURN NEW;
END $f$;

CREATE TRIGGER case_number BEFORE INSERT OR UPDATE ON "Case" FOR EACH ROW EXECUTE FUNCTION case_number();

-- Assistants of a case.
CREATE TABLE "Referent" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "employeeId" integer NOT NULL CONSTRAINT referent_employee_fk REFERENCES "Employee",
    "caseId" integer NOT NULL CONSTRAINT referent_case_fk REFERENCES "Case" ON DELETE CASCADE
);

CREATE TABLE "Customer" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "caseId" integer NOT NULL CONSTRAINT customer_case_fk REFERENCES "Case" ON DELETE CASCADE,
    "personId" integer NOT NULL CONSTRAINT customer_person_fk REFERENCES "Person",
    online_access boolean NOT NULL DEFAULT false,
    CONSTRAINT customer_un UNIQUE ("caseId", "personId")
);

CREATE TABLE "Opponent" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "caseId" integer NOT NULL CONSTRAINT opponent_case_fk REFERENCES "Case" ON DELETE CASCADE,
    "personId" integer NOT NULL CONSTRAINT opponent_person_fk REFERENCES "Person",
    CONSTRAINT opponent_un UNIQUE ("caseId", "personId")
);

-- Link rows written by Plenipotentiary.linkWithCustomer / linkWithOpponent (parameter linkId = customer / opponent id).
CREATE TABLE "CustomerPlenipotentiaryLink" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "customerId" integer NOT NULL CONSTRAINT cpl_customer_fk REFERENCES "Customer" ON DELETE CASCADE,
    "plenipotentiaryId" integer NOT NULL CONSTRAINT cpl_plenipotentiary_fk REFERENCES "Plenipotentiary" ON DELETE CASCADE
);

CREATE TABLE "OpponentPlenipotentiaryLink" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "opponentId" integer NOT NULL CONSTRAINT opl_opponent_fk REFERENCES "Opponent" ON DELETE CASCADE,
    "plenipotentiaryId" integer NOT NULL CONSTRAINT opl_plenipotentiary_fk REFERENCES "Plenipotentiary" ON DELETE CASCADE
);

CREATE TABLE "ParticipantType" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL CONSTRAINT participant_type_name_un UNIQUE
);

CREATE TABLE "Participant" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "caseId" integer NOT NULL CONSTRAINT participant_case_fk REFERENCES "Case" ON DELETE CASCADE,
    name text NOT NULL,
    phone text, email text,
    "typeId" integer CONSTRAINT participant_type_fk REFERENCES "ParticipantType",
    street text, number text, apt text, zip text, city text,
    "provinceId" integer CONSTRAINT participant_province_fk REFERENCES "Province",
    "countryId" integer CONSTRAINT participant_country_fk REFERENCES "Country",
    comment text
);

-- Amounts are in hundredths.
CREATE TABLE "Due" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "customerId" integer NOT NULL CONSTRAINT due_customer_fk REFERENCES "Customer" ON DELETE CASCADE,
    amount integer NOT NULL,
    "currencyId" integer NOT NULL CONSTRAINT due_currency_fk REFERENCES "Currency",
    date date NOT NULL,
    title text,
    comment text
);

CREATE TABLE "Payment" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "customerId" integer NOT NULL CONSTRAINT payment_customer_fk REFERENCES "Customer" ON DELETE CASCADE,
    amount integer NOT NULL,
    "currencyId" integer NOT NULL CONSTRAINT payment_currency_fk REFERENCES "Currency",
    date date NOT NULL,
    title text,
    comment text,
    "employeeId" integer CONSTRAINT payment_employee_fk REFERENCES "Employee",
    voucher text NOT NULL DEFAULT 'NONE'
);

CREATE TABLE "Stage" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "caseId" integer NOT NULL CONSTRAINT stage_case_fk REFERENCES "Case" ON DELETE CASCADE,
    date date NOT NULL,
    name text NOT NULL,
    "institutionId" integer CONSTRAINT stage_institution_fk REFERENCES "Institution",
    description text,
    CONSTRAINT stage_name_un UNIQUE ("caseId", name)
);

-- Court reference numbers of a stage.
CREATE TABLE "Number" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "stageId" integer NOT NULL CONSTRAINT number_stage_fk REFERENCES "Stage" ON DELETE CASCADE,
    value text NOT NULL,
    comment text,
    CONSTRAINT number_value_un UNIQUE ("stageId", value)
);

CREATE TABLE "Claim" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "caseId" integer NOT NULL CONSTRAINT claim_case_fk REFERENCES "Case" ON DELETE CASCADE,
    "currencyId" integer CONSTRAINT claim_currency_fk REFERENCES "Currency",
    "dueDate" date,
    type text NOT NULL,
    name text NOT NULL,
    comment text,
    amount integer NOT NULL DEFAULT 0,
    execution text,
    "executorId" integer CONSTRAINT claim_executor_fk REFERENCES "Institution",
    done boolean NOT NULL DEFAULT false,
    CONSTRAINT claim_name_un UNIQUE ("caseId", name)
);

CREATE TABLE "Realization" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "claimId" integer NOT NULL CONSTRAINT realization_claim_fk REFERENCES "Claim" ON DELETE CASCADE,
    date date NOT NULL,
    amount integer NOT NULL,
    "currencyId" integer NOT NULL CONSTRAINT realization_currency_fk REFERENCES "Currency",
    comment text
);

CREATE TABLE "Document" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "caseId" integer NOT NULL CONSTRAINT document_case_fk REFERENCES "Case" ON DELETE CASCADE,
    number integer NOT NULL,
    title text NOT NULL,
    summary text,
    date date NOT NULL,
    type text NOT NULL,
    archive text,
    CONSTRAINT document_title_un UNIQUE ("caseId", title),
    CONSTRAINT document_number_un UNIQUE ("caseId", number)
);

-- Namespace FileM.
CREATE TABLE "File" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL,
    size bigint NOT NULL DEFAULT 0,
    ext text, mime text, checksum text,
    data bytea,
    archived boolean NOT NULL DEFAULT false
);

CREATE TABLE "DocumentFile" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "documentId" integer NOT NULL CONSTRAINT documentfile_document_fk REFERENCES "Document" ON DELETE CASCADE,
    "fileId" integer NOT NULL CONSTRAINT documentfile_file_fk REFERENCES "File" ON DELETE CASCADE
);

-- Referenced from "Action"."authorReminderId"/"employeeReminderId" and "Event"."reminderId".
CREATE TABLE "Reminder" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    state text NOT NULL DEFAULT 'NEW',
    "employeeId" integer NOT NULL CONSTRAINT reminder_employee_fk REFERENCES "Employee" ON DELETE CASCADE,
    type text NOT NULL,
    date timestamp,
    before bigint NOT NULL DEFAULT 0,
    email boolean NOT NULL DEFAULT false,
    sms boolean NOT NULL DEFAULT false,
    popup boolean NOT NULL DEFAULT false
);

CREATE TABLE "Action" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    date timestamp NOT NULL,
    "dateType" text NOT NULL DEFAULT 'DATE',
    name text NOT NULL,
    description text,
    done boolean NOT NULL DEFAULT false,
    repeat boolean NOT NULL DEFAULT false,
    "repeatFrom" timestamp,
    "repeatTo" timestamp,
    "repeatPattern" text,
    "authorId" integer NOT NULL CONSTRAINT action_author_fk REFERENCES "Employee",
    "authorReminderId" integer CONSTRAINT action_author_reminder_fk REFERENCES "Reminder" ON DELETE SET NULL,
    "employeeId" integer NOT NULL CONSTRAINT action_employee_fk REFERENCES "Employee",
    "employeeReminderId" integer CONSTRAINT action_employee_reminder_fk REFERENCES "Reminder" ON DELETE SET NULL,
    "caseId" integer CONSTRAINT action_case_fk REFERENCES "Case" ON DELETE CASCADE,
    "stageId" integer CONSTRAINT action_stage_fk REFERENCES "Stage" ON DELETE CASCADE,
    "personId" integer CONSTRAINT action_person_fk REFERENCES "Person" ON DELETE SET NULL,
    "documentId" integer CONSTRAINT action_document_fk REFERENCES "Document" ON DELETE SET NULL,
    type text NOT NULL DEFAULT 'CASE'
);

-- Time spent on an action; "to" is NULL while tracking.
CREATE TABLE "Phase" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "actionId" integer NOT NULL CONSTRAINT phase_action_fk REFERENCES "Action" ON DELETE CASCADE,
    "from" timestamp NOT NULL,
    "to" timestamp,
    description text
);

CREATE TABLE "Event" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "authorId" integer NOT NULL CONSTRAINT event_author_fk REFERENCES "Employee",
    "employeeId" integer CONSTRAINT event_employee_fk REFERENCES "Employee",
    "reminderId" integer CONSTRAINT event_reminder_fk REFERENCES "Reminder" ON DELETE SET NULL,
    title text NOT NULL,
    description text,
    type text NOT NULL,
    "caseId" integer CONSTRAINT event_case_fk REFERENCES "Case" ON DELETE SET NULL,
    "personId" integer CONSTRAINT event_person_fk REFERENCES "Person" ON DELETE SET NULL,
    "institutionId" integer CONSTRAINT event_institution_fk REFERENCES "Institution" ON DELETE SET NULL,
    "from" timestamp NOT NULL,
    "to" timestamp NOT NULL,
    personal boolean NOT NULL DEFAULT false
);

-- Correspondence book, numbered per year.
CREATE TABLE "Post" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    type text NOT NULL,
    date date NOT NULL,
    sender text,
    recipient text,
    "caseId" integer CONSTRAINT post_case_fk REFERENCES "Case" ON DELETE SET NULL,
    "documentId" integer CONSTRAINT post_document_fk REFERENCES "Document" ON DELETE SET NULL,
    "eventId" integer CONSTRAINT post_event_fk REFERENCES "Event" ON DELETE SET NULL,
    comments text,
    year integer NOT NULL,
    number integer,
    "employeeId" integer CONSTRAINT post_employee_fk REFERENCES "Employee" ON DELETE SET NULL,
    -- Outgoing post has no number (PostDialog sends 0, stored as NULL); incoming post needs one > 0.
    CONSTRAINT ch_number CHECK (COALESCE(number > 0, type = 'OUT')),
    CONSTRAINT un_number_year UNIQUE (number, year)
);

CREATE TABLE "TemplateType" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    name text NOT NULL CONSTRAINT templatetype_name_un UNIQUE,
    comment text
);

CREATE TABLE "Template" (
    id serial PRIMARY KEY, "createdAt" timestamp NOT NULL DEFAULT now(), "modifiedAt" timestamp NOT NULL DEFAULT now(),
    "typeId" integer NOT NULL CONSTRAINT template_type_fk REFERENCES "TemplateType",
    title text NOT NULL CONSTRAINT template_title_un UNIQUE,
    keywords text,
    "ownerId" integer CONSTRAINT template_owner_fk REFERENCES "Employee",
    content bytea,
    mime text, ext text, name text, checksum text,
    size integer NOT NULL DEFAULT 0,
    personal boolean NOT NULL DEFAULT false
);

-- auth.type=server: the employee's login <db>_<login> in <db>_role (old NULL = create, new NULL = drop, else rename/password).
CREATE FUNCTION employee_login(old text, new text, password text) RETURNS void LANGUAGE plpgsql AS $f$
DECLARE
    d text := current_database() || '_';
BEGIN
    IF old IS NULL THEN
        EXECUTE format('CREATE ROLE %I LOGIN PASSWORD %L IN ROLE %I', d || new, password, d || 'role');
    ELSIF new IS NULL THEN
        EXECUTE format('DROP ROLE %I', d || old);
    ELSE
        IF old <> new THEN EXECUTE format('ALTER ROLE %I RENAME TO %I', d || old, d || new); END IF;
        IF password IS NOT NULL THEN EXECUTE format('ALTER ROLE %I PASSWORD %L', d || new, password); END IF;
    END IF;
END $f$;

-- As created by Updater step 1.1.
CREATE TABLE log (id SERIAL PRIMARY KEY, date TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    category CHAR(50), message TEXT NOT NULL, type CHAR(10) DEFAULT 'INFO' NOT NULL, ip CHAR(15), agent VARCHAR(255), data TEXT);

-- "modifiedAt" follows every update; with auth.type=server the group role <db>_role, if it exists, gets the rights.
DO $d$
DECLARE
    t text;
    r text := current_database() || '_role';
BEGIN
    FOR t IN SELECT table_name FROM information_schema.columns
            WHERE table_schema = current_schema() AND column_name = 'modifiedAt' LOOP
        EXECUTE format('CREATE TRIGGER touch_modified BEFORE UPDATE ON %I FOR EACH ROW EXECUTE FUNCTION touch_modified()', t);
    END LOOP;
    IF EXISTS (SELECT 1 FROM pg_roles WHERE rolname = r) THEN
        EXECUTE format('GRANT ALL PRIVILEGES ON ALL TABLES IN SCHEMA %I TO %I', current_schema(), r);
        EXECUTE format('GRANT ALL PRIVILEGES ON ALL SEQUENCES IN SCHEMA %I TO %I', current_schema(), r);
    END IF;
END $d$;

INSERT INTO "Setting" (name, value) VALUES ('db.version', '1.2');

-- A new office starts with the currency its settlements are made in.
INSERT INTO "Currency" (name, iso) VALUES ('Polish złoty', 'PLN');
