-- Tables named by the program's own SQL.

CREATE TABLE IF NOT EXISTS reseaux (codereseau INT PRIMARY KEY, libelle VARCHAR(255), mnemonique VARCHAR(255), finalite TEXT,
  commentaire TEXT, codesandre VARCHAR(255));
CREATE TABLE IF NOT EXISTS jobs (id INT PRIMARY KEY, nom VARCHAR(255), login VARCHAR(255), parametres TEXT, job_type VARCHAR(255),
  planification VARCHAR(255));

-- Measures written by QuavoTroDao (one table per station type) and forecasts written by PredImportDao.
CREATE TABLE IF NOT EXISTS chroniques_pluvio (codepluviometre INT, typeid INT, datemesure TIMESTAMP, datefin TIMESTAMP,
  valeur DOUBLE PRECISION, statutmesure INT, qualification INT, point INT, jobexecutionid BIGINT, loginmaj VARCHAR(255),
  datemaj TIMESTAMP DEFAULT now());
CREATE TABLE IF NOT EXISTS chroniques_piezo (codepiezometre INT, typeid INT, datemesure TIMESTAMP, datefin TIMESTAMP,
  valeur DOUBLE PRECISION, statutmesure INT, qualification INT, point INT, jobexecutionid BIGINT, loginmaj VARCHAR(255),
  datemaj TIMESTAMP DEFAULT now());
CREATE TABLE IF NOT EXISTS chroniques_hydro (codehydrometre INT, typeid INT, datemesure TIMESTAMP, datefin TIMESTAMP,
  valeur DOUBLE PRECISION, statutmesure INT, qualification INT, point INT, jobexecutionid BIGINT, loginmaj VARCHAR(255),
  datemaj TIMESTAMP DEFAULT now());
CREATE TABLE IF NOT EXISTS previsions (codestation INT, typestation VARCHAR(50), source VARCHAR(255), datesimulation TIMESTAMP,
  datemesure TIMESTAMP, valeur DOUBLE PRECISION, horizon INT, seed INT, jobexecutionid BIGINT, loginmaj VARCHAR(255),
  datemaj TIMESTAMP DEFAULT now());
-- PAR import (agri.par.ParController) and perimeter owner groups (perimeters.anorm.AnormPerimetersImportDao).
CREATE TABLE IF NOT EXISTS agri_exploitations (codeexploitation BIGSERIAL PRIMARY KEY, codification VARCHAR(255));
CREATE TABLE IF NOT EXISTS aep_installations (codeinstallation BIGSERIAL PRIMARY KEY, identifiant VARCHAR(255));
CREATE TABLE IF NOT EXISTS agri_prel_volumes (idenquete BIGINT, annee INT, idexploitation BIGINT, codeinstallation BIGINT,
  idusageprevi BIGINT, volumedemande DOUBLE PRECISION, volumedemandeetiage DOUBLE PRECISION, volumeattribue DOUBLE PRECISION,
  volumeattribueetiage DOUBLE PRECISION, commentaireattribution TEXT, loginattribution VARCHAR(255), dateattribution TIMESTAMP,
  volumeautorise DOUBLE PRECISION, volumeautorisetiage DOUBLE PRECISION, commentaireautorisation TEXT,
  loginautorisation VARCHAR(255), dateautorisation TIMESTAMP, debitautorisation DOUBLE PRECISION);
CREATE TABLE IF NOT EXISTS aep_captages_dossiers_proprio_group (idgroupe INT, comptecommunal VARCHAR(255), codecommune VARCHAR(50),
  idproprietaire INT, typeproprietaire INT);
CREATE TABLE IF NOT EXISTS aep_captages_dossiers_parcelles (iddossier INT, codeparcelle VARCHAR(255));

-- Quality operations written by QualitySqlImports (QuavoTroDao.importQuality), the stations' sampling points, and station-network links.
CREATE TABLE IF NOT EXISTS qualitometres_points_operations (codequalitometre INT, codeoperation INT, datedebut TIMESTAMP,
  longeur DOUBLE PRECISION, largeurmoyenne DOUBLE PRECISION, interpretation VARCHAR(255), qualification INT, statut INT,
  commentaires TEXT, modeconservationprincipal INT, modeconservationsecondaire INT, superficiemouillee DOUBLE PRECISION,
  situationparticuliere VARCHAR(255), codepoint INT, codedeterminateur INT, codeproducteur INT, codepreleveur INT,
  supportbiologique DOUBLE PRECISION, protocolebiologique INT, vitesse DOUBLE PRECISION, ombrag DOUBLE PRECISION, continu BOOLEAN,
  commentaireresultat TEXT, microprelevement BOOLEAN, saisonnalite INT, localisation VARCHAR(255), contactproducteur INT,
  contactpreleveur INT, contactdeterminateur INT, jobexecutionid BIGINT, methodeanalyse INT, accreditation VARCHAR(10),
  bancarisationautorise BOOLEAN, codecampagne INT, datemaj TIMESTAMP, loginmaj VARCHAR(255), PRIMARY KEY (codequalitometre, codeoperation));
CREATE TABLE IF NOT EXISTS qualitometres_points (codequalitometre INT, codepoint INT, code VARCHAR(255), nom VARCHAR(255),
  x DOUBLE PRECISION, y DOUBLE PRECISION, xaval DOUBLE PRECISION, yaval DOUBLE PRECISION, supportbiologique DOUBLE PRECISION,
  largeurpleinbord DOUBLE PRECISION, PRIMARY KEY (codequalitometre, codepoint));
CREATE TABLE IF NOT EXISTS prelevements (numprelevement INT, codequalitometre INT, datedebut TIMESTAMP, commentaire TEXT,
  interpretationlabo VARCHAR(255), codeproducteurprincipal INT, referenceproducteurprincipal VARCHAR(255), numlaboprincipal VARCHAR(255),
  codelaboprincipal INT, referencelaboprincipal VARCHAR(255), accreditation VARCHAR(10), codedifficulteprincipal VARCHAR(50),
  codefractionprincipal VARCHAR(50), codemethodefractionprincipal VARCHAR(50), codesupportprincipal VARCHAR(50), operateur VARCHAR(255),
  representativite VARCHAR(50), coderesponsableprincipal INT, codeoperation INT, codedemande VARCHAR(255), numoperation INT,
  PRIMARY KEY (codequalitometre, numprelevement));
CREATE TABLE IF NOT EXISTS prelevements_echantillons (numechantillon INT, numprelevement INT, codequalitometre INT, datedebut TIMESTAMP,
  reference VARCHAR(255), commentaire TEXT, referencelabo VARCHAR(255), datearriveelabo TIMESTAMP);
CREATE SEQUENCE IF NOT EXISTS seq_chron_ana;
CREATE TABLE IF NOT EXISTS chroniques_analyses (codequalitometre INT, numanalyse INT, numprelevement INT, codeoperation INT,
  dateanalyse TIMESTAMP, codeparametre VARCHAR(50), codeunite VARCHAR(50), resultat DOUBLE PRECISION, coderemarque VARCHAR(50),
  codelieu VARCHAR(50), limitequantification DOUBLE PRECISION, limitedetection DOUBLE PRECISION, seuilsaturation DOUBLE PRECISION,
  codequalification VARCHAR(50), statutmesure VARCHAR(50), codefraction VARCHAR(50), codemethode VARCHAR(50), codelabo INT,
  referencelabo VARCHAR(255), numechantillon INT, accreditation VARCHAR(10), codedifficulte VARCHAR(50), commentaireanalyse TEXT,
  commentaireresultat TEXT, incertitudeanalytique DOUBLE PRECISION, codesolvant VARCHAR(50), methodeextraction VARCHAR(50),
  rendementextraction DOUBLE PRECISION, volumefiltre DOUBLE PRECISION, coderesponsable INT, resultatref VARCHAR(255),
  jobexecutionid BIGINT, datecreation TIMESTAMP, datemaj TIMESTAMP, loginmaj VARCHAR(255));
CREATE TABLE IF NOT EXISTS qualitometres_points_operations_env (codequalitometre INT, codeoperation INT, codecondition INT,
  datemesure TIMESTAMP, commentaires TEXT, qualification INT, statut INT, methode INT, parametre VARCHAR(50), unite VARCHAR(50),
  mesure DOUBLE PRECISION);
CREATE TABLE IF NOT EXISTS qualitometres_operations_resultats (id INT PRIMARY KEY, codequalitometre INT, codeoperation INT,
  indice DOUBLE PRECISION, codeparametre VARCHAR(50), codeunite VARCHAR(50), resultat DOUBLE PRECISION, codeaccreditation VARCHAR(10),
  coderemarque VARCHAR(50), codeagrement VARCHAR(50), commentaire TEXT, codequalification INT);
CREATE TABLE IF NOT EXISTS lien_qualito_reseaux (codequalitometre INT, codereseau INT, datedebut TIMESTAMP, datefin TIMESTAMP);
CREATE TABLE IF NOT EXISTS qualitometres_points_operations_reseaux (codequalitometre INT, codeoperation INT, codesandrereseau VARCHAR(255));
CREATE TABLE IF NOT EXISTS qualitometres_operations_rec (codequalitometre INT, codeoperation INT, indice INT, recouvrement DOUBLE PRECISION,
  type VARCHAR(10), codesubstrat VARCHAR(50), recouvrementberge DOUBLE PRECISION, recouvrementintermediaire DOUBLE PRECISION,
  recouvrementchenal DOUBLE PRECISION);
CREATE TABLE IF NOT EXISTS qualitometres_operations_prelevements (codequalitometre INT, codeoperation INT, indice INT,
  codeprelevement VARCHAR(50), phase DOUBLE PRECISION, codesubstrat VARCHAR(50), codesubstratsecondaire VARCHAR(50),
  classevitesse DOUBLE PRECISION, hauteureau DOUBLE PRECISION, distanceberge DOUBLE PRECISION, colmatage DOUBLE PRECISION,
  vegetation VARCHAR(255), commentaires TEXT, ombrage DOUBLE PRECISION, typecolmatage DOUBLE PRECISION, stabilite INT, materiel VARCHAR(50));
CREATE TABLE IF NOT EXISTS qualitometres_listes (codequalitometre INT, codeoperation INT, codeliste INT, indice INT, codetaxon VARCHAR(50),
  denombrementa DOUBLE PRECISION, denombrementb DOUBLE PRECISION, denombrementc DOUBLE PRECISION, denombrementc2 DOUBLE PRECISION,
  coderemarque VARCHAR(50), codedeveloppement INT);
