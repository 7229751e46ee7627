-- Tables used only by the stand-ins under stubs/ (apply after src/main/resources/schema.sql).

CREATE TABLE IF NOT EXISTS job_executions (id BIGINT PRIMARY KEY, jobid INT, statut VARCHAR(50), datedebut TIMESTAMP DEFAULT now());
CREATE TABLE IF NOT EXISTS job_logs (id SERIAL PRIMARY KEY, jobexecutionid BIGINT, date TIMESTAMP DEFAULT now(), statut VARCHAR(50),
  valeur TEXT, code VARCHAR(255), nomfichier VARCHAR(1000));
CREATE TABLE IF NOT EXISTS job_files (id SERIAL PRIMARY KEY, jobexecutionid BIGINT, nomfichier VARCHAR(1000), chemin VARCHAR(2000),
  date TIMESTAMP DEFAULT now());

-- Pluviometers, pluviometry data types and measure points that the weather imports find or create (pluviometry and station stand-ins).
CREATE TABLE IF NOT EXISTS pluviometres (id SERIAL PRIMARY KEY, name VARCHAR(255), creationdate TIMESTAMP, closedate TIMESTAMP,
  x DOUBLE PRECISION, y DOUBLE PRECISION, projectiontype INT, altitude DOUBLE PRECISION, measureexpression VARCHAR(255), comment TEXT,
  towncode VARCHAR(10), contactcode INT, code VARCHAR(255), address TEXT, countrycode VARCHAR(10), contributorcode INT, jobid INT,
  updatelogin VARCHAR(255), updatedate TIMESTAMP, citycodedeclaration VARCHAR(10), localization TEXT);
CREATE TABLE IF NOT EXISTS datatypes (id INT PRIMARY KEY, name VARCHAR(255), project VARCHAR(50), description TEXT, active BOOLEAN,
  color VARCHAR(50), symbol VARCHAR(50), unit VARCHAR(50), numberdecimal INT, minvalue DOUBLE PRECISION, maxvalue DOUBLE PRECISION,
  lowthreshold DOUBLE PRECISION, highthreshold DOUBLE PRECISION, cumulated BOOLEAN, stationtype VARCHAR(50), parametercode VARCHAR(50),
  unitcode VARCHAR(50), displayorder INT, updatelogin VARCHAR(255), updatedate TIMESTAMP, jobexecutionid BIGINT, comment TEXT);
-- Rain (1) and ETP (3) are the pluviometry data types the SAFRAN import uses by id.
INSERT INTO datatypes (id, name, project, unit) VALUES (1, 'Pluie', 'SIP', 'mm'), (3, 'ETP', 'SIP', 'mm') ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS points_prelevements (stationtype VARCHAR(50), stationid INT, point INT, typeid INT, code VARCHAR(50),
  name VARCHAR(255), startdate TIMESTAMP, enddate TIMESTAMP, x DOUBLE PRECISION, y DOUBLE PRECISION, altitude DOUBLE PRECISION,
  projection INT, comment TEXT, typepoint INT, updatelogin VARCHAR(255), updatedate TIMESTAMP, jobexecutionid BIGINT);
-- Owners of the perimeter owner groups (fr.aquasys.daeau.perimeters.PerimetersDao).
CREATE TABLE IF NOT EXISTS perimeters_private_owners (id SERIAL PRIMARY KEY, idgroupe INT, nom VARCHAR(255));
CREATE TABLE IF NOT EXISTS perimeters_company_owners (id SERIAL PRIMARY KEY, idgroupe INT, nom VARCHAR(255));

-- Quality stations, cities, SANDRE code lists and taxons (fr.aquasys.daeau.quality / referentials stand-ins).
CREATE TABLE IF NOT EXISTS qualitometres (id SERIAL PRIMARY KEY, code VARCHAR(255), nom VARCHAR(255), x DOUBLE PRECISION,
  y DOUBLE PRECISION, projection INT, altitude DOUBLE PRECISION, typefr INT, coursdeau VARCHAR(255), codecommune VARCHAR(10),
  loginmaj VARCHAR(255), datemaj TIMESTAMP, jobexecutionid INT, codebss VARCHAR(255));
CREATE TABLE IF NOT EXISTS communes (code VARCHAR(10) PRIMARY KEY, nom VARCHAR(255));
CREATE TABLE IF NOT EXISTS codes_sandre (champ VARCHAR(255), code INT, nom VARCHAR(255), mnemonique VARCHAR(255));
CREATE TABLE IF NOT EXISTS taxons (code VARCHAR(50) PRIMARY KEY, nom VARCHAR(255), nomlatin VARCHAR(255), datecreation TIMESTAMP,
  datemaj TIMESTAMP, liste VARCHAR(50), statut VARCHAR(10));
-- Contributors (producers, determiners, samplers) found or created by code (fr.aquasys.daeau.referentials.contributor stand-in).
CREATE TABLE IF NOT EXISTS contributeurs (id SERIAL PRIMARY KEY, code VARCHAR(255), name VARCHAR(255));
