/*
 * Prepares the database once at application start. It first asks the job DAO to abort every job
 * still marked as working. It then opens a single connection and runs a fixed sequence of checks,
 * each a count on one key followed by an insert, update or delete. Rows with negative ids in the
 * jobs table, and code -1000 in reseaux, are the built-in entries this code manages. When a check
 * finds its row, the block skips its insert, so those rows are not duplicated. The blocks run
 * strictly top to bottom, and some later blocks rename or remove rows that earlier ones created,
 * so their order decides the final state.
 */
import javax.inject.Singleton

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database
import play.api.libs.ws.WSClient

/**
 * The class is bound as a singleton, so the injector builds at most one instance. All the startup
 * work is constructor code and runs when that instance is first created. Any SQL exception thrown
 * here propagates out of construction. The implicit keyword applies to the whole parameter list,
 * so every dependency is available as an implicit inside the body.
 */
@Singleton
class OnStartupModule @javax.inject.Inject() (
                                               implicit jobExecutionDao: JobExecutionDao,
                                               database: Database,
                                               LogUtil: LogUtil,
                                               parameterDao: ParameterDao,
                                               ws: WSClient
) {

  // This runs before any seeding and outside the connection block below. Jobs left in a working
  // state are therefore aborted even if a later seeding statement throws.
  jobExecutionDao.abortAllWorkingJobs()

  // Seeds the reference network and the built-in jobs when they are missing
  database.withConnection { implicit connection =>
    // Every check in this file uses the same pattern. count(*) always returns exactly one row, and
    // scalar[Int].single reads its single column, so the Boolean is true when a row with the key
    // exists. For example, a table already holding codereseau -1000 gives a count of 1, so the
    // insert below is skipped.
    val adesNetworkExists: Boolean =
      SQL"""SELECT count(*) FROM reseaux WHERE codereseau = -1000"""
      .as(scalar[Int].single) > 0

    // The reseaux code -1000 and the jobs id -1000 seeded further down are keys in different
    // tables and do not collide.
    if(!adesNetworkExists) {
      SQL"""INSERT INTO reseaux (codereseau, libelle, mnemonique, finalite, commentaire) VALUES (
                 -1000,
                 'Réseau de synchronisation ADES',
                 'Synchro ADES',
                 'Réseau utilisé pour identifier les stations qui sont synchronisées automatiquement via le Web Service ADES',
                 'Réseau utilisé pour identifier les stations qui sont synchronisées automatiquement via le Web Service ADES'
                 )""".executeUpdate()
    }

    // None of these SQL literals interpolates a value, so the parametres JSON is stored exactly as
    // written in the source.
    val jobExistsExportTmp: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -2"""
        .as(scalar[Int].single) > 0

    // Id -2 carries the same jobType as id -20 further down. See the -20 block for how the two
    // rows differ.
    if(!jobExistsExportTmp) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -2,
                 'Exports Temporaires',
                 'ADMIN',
                 '{"jobType":"exportTmp","routingKey":"export.tmp.job","emails":["support@vendor.example"]}',
                 'exportTmp'
                 )""".executeUpdate()
    }

    // Id -3 is inserted here when absent. However, the block guarded by id -100 further down
    // deletes -3 and -5 in the same pass. On a database without -100, these two rows are therefore
    // created and removed before the connection closes.
    val jobExistsSynchroCity: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -3"""
        .as(scalar[Int].single) > 0

    if(!jobExistsSynchroCity) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -3,
                 'Synchro all city',
                 'ADMIN',
                 '{"jobType":"cityCenters","routingKey":"integration.city.all","emails":["support@vendor.example"] }',
                 'cityCenters'
                 )""".executeUpdate()
    }

    // This check has the opposite polarity to its neighbours: finding row -4 triggers a delete
    // rather than skipping an insert.
    val jobExistsPurgeJob: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -4"""
        .as(scalar[Int].single) > 0

    // After this block no row with id -4 remains, whether or not it existed before, and nothing in
    // this constructor inserts it.
    if(jobExistsPurgeJob) {
      SQL"""delete from jobs where id=-4 """.executeUpdate()
    }

    // Id -5 follows the same create-then-delete sequence as -3 whenever the -100 check below finds
    // no row.
    val jobExistsSynchroContrib: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -5"""
        .as(scalar[Int].single) > 0

    // The parameters array holds a string that itself contains a JSON object written with escaped
    // quotes, not a nested object. Rows -7 to -10 and -21 store their settings the same way under
    // parameters, and -19 and -1007 do so under filters.
    if(!jobExistsSynchroContrib) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -5,
                 'Synchro contributor',
                 'ADMIN',
                 '{"jobType":"contributorSynchro","routingKey":"integration.synchronise.intervenant","import":{},"dataTypes":[],"filters":[],"emails":["support@vendor.example"],"parameters":["{\"coord\":false}"],"alertTypes":[]}',
                 'contributorSynchro'
                 )""".executeUpdate()
    }

    // Id -6 is inserted with this name, but later blocks rename it when their guards are missing.
    // The -11 block sets one name, and the -13 block, which runs after it, overwrites that. On an
    // empty jobs table the row therefore ends up with the name written in the -13 block.
    val jobExistsModelCalc: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -6"""
        .as(scalar[Int].single) > 0

    if(!jobExistsModelCalc) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -6,
                 'Calcul de modèles, indicateurs et cartes de situation',
                 'ADMIN',
                 '{"jobType":"modelCalculation","routingKey":"alert.model.calculation","emails":["support@vendor.example"] }',
                 'modelCalculation'
                 )""".executeUpdate()
    }

    val jobExistsEdilabo: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -7"""
        .as(scalar[Int].single) > 0

    // The directory, filter, status, qualification and other settings all sit inside the single
    // escaped string in parameters. Changing one of them means editing that inner JSON text, not
    // the outer object.
    if(!jobExistsEdilabo) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -7,
                 'importedilabobyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"importEdilabo","routingKey":"integration.import.rai.edilabo","import":{},"dataTypes":["dataIntegration"],"filters":[],"parameters":["{\"directory\":\"DATA/\",\"filter\":\"RAI*.xml\",\"rename\":false,\"status\":2,\"qualification\":1,\"histoPurge\":false,\"validation\":false}"],"alertTypes":[]}',
                 'importEdilabo'
                 )""".executeUpdate()
    }

    val jobExistsDdass: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -8"""
        .as(scalar[Int].single) > 0

    // Each row's JSON carries only the keys written in its literal. Here emails come before
    // dataTypes, and there are no import or alertTypes keys, unlike the neighbouring import jobs.
    if(!jobExistsDdass) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -8,
                 'importddassbyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"ddassdistri","routingKey":"integration.import.ddassdistri","emails":["support@vendor.example"] ,"dataTypes":["dataFullIntegration"],"filters":[],"parameters":["{\"filter\":\"labo*.xml\",\"rename\":true}"]}',
                 'ddassdistri'
                 )""".executeUpdate()
    }

    // Ids -9 and -10 each guard one insert, with the same outer keys as -7 but different inner
    // parameter strings.
    val jobExistsQuesu: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -9"""
        .as(scalar[Int].single) > 0

    if(!jobExistsQuesu) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -9,
                 'importquesubyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"importQuesu","routingKey":"integration.import.quesu","import":{},"dataTypes":["dataFullIntegration"],"filters":[],"parameters":["{\"rename\":true}"],"alertTypes":[]}',
                 'importQuesu'
                 )""".executeUpdate()
    }

    val jobExistsQesout: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -10"""
        .as(scalar[Int].single) > 0

    if(!jobExistsQesout) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -10,
                 'importqesoutsbyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"importQesoutQuality","routingKey":"integration.import.qesout.qualite","import":{},"dataTypes":["DATAFullIntegration"],"filters":[],"parameters":["{\"directory\":\"DATA/\",\"filter\":\"QESOUT*.xml\",\"rename\":true,\"validation\":false}"],"alertTypes":[]}',
                 'importQesoutQuality'
                 )""".executeUpdate()
    }

    // The existence of -11 guards three statements at once: the rename of -6 and the inserts of
    // both -11 and -12. Id -12 has no check of its own and is written only together with -11.
    val jobExistsMapCalc: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -11"""
        .as(scalar[Int].single) > 0

    if(!jobExistsMapCalc) {
      // If -13 is also absent, the rename in the -13 block runs later in this same pass and
      // replaces the name set here.
      SQL"""update jobs set nom = 'Calcul de modèles' WHERE id = -6""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -11,
                 'Cartes de situation (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"mapSituationManually","routingKey":"alert.situation.map.manually.calculation","emails":["support@vendor.example"] }',
                 'mapSituationManually'
                 )""".executeUpdate()

      // The planification text is computed by the database at insert time from two RANDOM() draws,
      // so separate databases get different values. FLOOR(RANDOM()*(59-0+1)+0) gives 0 to 59 for
      // the second field. FLOOR(RANDOM()*11)+20 gives 20 to 30, and MOD 24 maps that to 20–23 or
      // 0–6 for the third field. For example, draws of 0.5 and 0.5 give 30 and 25, and 25 mod 24
      // is 1, producing '0 30 1 * * * *'. The result has seven space-separated fields, like the
      // fixed value of -18.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type, planification) VALUES (
                -12,
                'Cartes de situation (lancement programmé)',
                'ADMIN',
                '{"jobType":"mapSituationScheduled","routingKey":"alert.situation.map.scheduled.calculation","emails":["support@vendor.example"] }',
                'mapSituationScheduled',
                (select '0 ' || (select (FLOOR(RANDOM()*(59-0+1)+0))::integer) || ' ' || (SELECT MOD((FLOOR(RANDOM()*(10-0+1)+0) + 20)::integer,24::integer)) || ' * * * *')
            )""".executeUpdate()
    }

    // Like the -11 check, this check guards both a rename of -6 and an insert.
    val jobExistsManualLaunch: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -13"""
        .as(scalar[Int].single) > 0

    if(!jobExistsManualLaunch) {
      // This name replaces both the one inserted at -6 and the one set under the -11 check,
      // because this block runs last of the three.
      SQL"""update jobs set nom = 'Calcul de modèles (lancement programmé)' WHERE id = -6""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -13,
                 'Calcul de modèles (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"modelCalculationManually","routingKey":"alert.model.calculation.manually","emails":["support@vendor.example"] }',
                 'modelCalculationManually'
                 )""".executeUpdate()
    }

    // From here on, each block guards a single insert with its own id. The two exceptions are the
    // -100 and -1000 checks, which cover a range of ids.
    val jobExistsPar: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -14"""
        .as(scalar[Int].single) > 0

    if(!jobExistsPar) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -14,
                 'Import du PAR',
                 'ADMIN',
                 '{"jobType":"agri_par","routingKey":"integration.par","emails":["support@vendor.example"] }',
                 'agri_par'
                 )""".executeUpdate()
    }

    // Presence of -100 stands for the whole -100 to -111 range. None of -101 to -111 is checked
    // individually, so they are inserted only together with -100.
    val jobExistsSynchro: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -100"""
        .as(scalar[Int].single) > 0

    if(!jobExistsSynchro) {
      // These deletes come after the -3 and -5 checks above and before the inserts below. Within
      // one pass, those two rows are removed whether they were just inserted or already present.
      SQL"""delete from jobs where id = -5""".executeUpdate()
      SQL"""delete from jobs where id = -3""".executeUpdate()

      // Every row in this range has the same shape. jobType and job_type share one value, and
      // routingKey is that value's suffix under synchrojob; for example, synchro_unite pairs with
      // synchrojob.unite.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -100,
                 'Synchro des référentiels (Paramètres)',
                 'ADMIN',
                 '{"jobType":"synchro_parametre","routingKey":"synchrojob.parametre","emails":["support@vendor.example"] }',
                 'synchro_parametre'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -101,
                 'Synchro des référentiels (Unités)',
                 'ADMIN',
                 '{"jobType":"synchro_unite","routingKey":"synchrojob.unite","emails":["support@vendor.example"] }',
                 'synchro_unite'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -102,
                 'Synchro des référentiels (Méthodes)',
                 'ADMIN',
                 '{"jobType":"synchro_methode","routingKey":"synchrojob.methode","emails":["support@vendor.example"] }',
                 'synchro_methode'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -103,
                 'Synchro des référentiels (Taxons)',
                 'ADMIN',
                 '{"jobType":"synchro_taxon","routingKey":"synchrojob.taxon","emails":["support@vendor.example"] }',
                 'synchro_taxon'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -104,
                 'Synchro des référentiels (Supports)',
                 'ADMIN',
                 '{"jobType":"synchro_support","routingKey":"synchrojob.support","emails":["support@vendor.example"] }',
                 'synchro_support'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -105,
                 'Synchro des référentiels (Fractions)',
                 'ADMIN',
                 '{"jobType":"synchro_fraction","routingKey":"synchrojob.fraction","emails":["support@vendor.example"] }',
                 'synchro_fraction'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -106,
                 'Synchro des référentiels (Intervenants)',
                 'ADMIN',
                 '{"jobType":"synchro_intervenant","routingKey":"synchrojob.intervenant","emails":["support@vendor.example"] }',
                 'synchro_intervenant'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -107,
                 'Synchro des référentiels (Réseaux)',
                 'ADMIN',
                 '{"jobType":"synchro_network","routingKey":"synchrojob.network","emails":["support@vendor.example"] }',
                 'synchro_network'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -108,
                 'Synchro des référentiels (Communes)',
                 'ADMIN',
                 '{"jobType":"synchro_city","routingKey":"synchrojob.city","emails":["support@vendor.example"] }',
                 'synchro_city'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -109,
                 'Synchro des référentiels (Groupes de paramètres)',
                 'ADMIN',
                 '{"jobType":"synchro_parametergroup","routingKey":"synchrojob.parametergroup","emails":["support@vendor.example"] }',
                 'synchro_parametergroup'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -110,
                 'Synchro des référentiels (Masses d eaux)',
                 'ADMIN',
                 '{"jobType":"synchro_watermass","routingKey":"synchrojob.watermass","emails":["support@vendor.example"] }',
                 'synchro_watermass'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -111,
                 'Synchro des référentiels (Bassins versants)',
                 'ADMIN',
                 '{"jobType":"synchro_bassindce","routingKey":"synchrojob.bassindce","emails":["support@vendor.example"] }',
                 'synchro_bassindce'
                 )""".executeUpdate()
    }

    // Ids -500 and -501 lie outside the -100 range, so the guard above does not cover them and
    // each has its own check.
    val jobExistsBasin: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -500"""
        .as(scalar[Int].single) > 0

    if(!jobExistsBasin) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -500,
                 'Import manuel de bassin de collecte',
                 'ADMIN',
                 '{"jobType":"importBasins","routingKey":"integration.installation.basins.import","emails":["support@vendor.example"] }',
                 'importBasins'
            )""".executeUpdate()
    }

    val jobExistsParcelInst: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -501"""
        .as(scalar[Int].single) > 0

    if(!jobExistsParcelInst) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -501,
                 'Mise à jour des parcelles cadastrales des installations',
                 'ADMIN',
                 '{"jobType":"updateParcelsInstallations","routingKey":"integration.installation.parcels.update","emails":["support@vendor.example"] }',
                 'updateParcelsInstallations'
            )""".executeUpdate()
    }

    // The -1000 check guards six inserts, ids -1000 to -1005. As with the -100 range, only the
    // first id is tested. This jobs id is independent of the reseaux code -1000 seeded at the top.
    val jobExistsAdesQualito: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -1000"""
        .as(scalar[Int].single) > 0

    if(!jobExistsAdesQualito) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1000,
                 'ADES Qualité (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"wsAdesQualito","routingKey":"integration.ades.siq","emails":["support@vendor.example"] }',
                 'wsAdesQualito'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1001,
                 'Qualitomètre de surface (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"surfaceQualitometer","routingKey":"integration.surface.qualitometer","emails":["support@vendor.example"] }',
                 'surfaceQualitometer'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1002,
                 'ADES Piézométrie (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"wsAdesPiezo","routingKey":"integration.ades.sies","emails":["support@vendor.example"] }',
                 'wsAdesPiezo'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1003,
                 'Hydro (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"hydro","routingKey":"integration.hydro","emails":["support@vendor.example"] }',
                 'hydro'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1004,
                 'SYNOP (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"synop","routingKey":"integration.synop","emails":["support@vendor.example"] }',
                 'synop'
                 )""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1005,
                 'ERA5 (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"era5","routingKey":"integration.era5.job","emails":["support@vendor.example"] }',
                 'era5'
                 )""".executeUpdate()
    }

    // Id -1006 is checked separately from the -1000 range, so it is added even where -1000 to
    // -1005 already exist.
    val jobExistsRendalix: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -1006"""
        .as(scalar[Int].single) > 0

    if(!jobExistsRendalix) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1006,
                 'Météo France (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"mfObs","routingKey":"integration.mf.obs.job","emails":["support@vendor.example"] }',
                 'mfObs'
            )""".executeUpdate()
    }

    // None of the blocks from here to the end updates or deletes another row. Their order relative
    // to each other therefore does not affect the final state.
    val jobExistsRPG: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -15"""
        .as(scalar[Int].single) > 0

    if(!jobExistsRPG) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
             -15,
             'Import manuel des données RPG',
             'ADMIN',
             '{"jobType":"importRPG","routingKey":"integration.manually.rpg.import.csv","emails":["support@vendor.example"] }',
             'importRPG'
        )""".executeUpdate()
    }

    val jobExistsMatrix: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -16"""
        .as(scalar[Int].single) > 0

    if(!jobExistsMatrix) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
             -16,
             'Import manuel de la matrice de référence CCE',
             'ADMIN',
             '{"jobType":"importMatriceRef","routingKey":"integration.manually.matrice.ref.import.csv","emails":["support@vendor.example"] }',
             'importMatriceRef'
        )""".executeUpdate()
    }

    val jobExistsAquadbExport: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -17"""
        .as(scalar[Int].single) > 0

    if(!jobExistsAquadbExport) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
             -17,
             'Finalisation d export AquaDB',
             'ADMIN',
             '{"jobType":"aquadbExport","routingKey":"export.aquadb.finish","emails":["support@vendor.example"] }',
             'aquadbExport'
        )""".executeUpdate()
    }

    // Ids -18 and -12 are the only rows in this constructor that set planification; every other
    // insert omits the column.
    val jobExistsVacuum: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -18"""
        .as(scalar[Int].single) > 0

    if(!jobExistsVacuum) {
      // Unlike -12, the schedule here is a fixed literal, so every database seeded by this block
      // gets the same value.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type, planification) VALUES (
             -18,
             'Vacuum Full',
             'ADMIN',
             '{"jobType":"vacuum","routingKey":"integration.vacuum.full","emails":["support@vendor.example"] }',
             'vacuum',
             '0 0 19 * * 6 *'
        )""".executeUpdate()
    }

    val jobExistsImportComptable: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -19"""
        .as(scalar[Int].single) > 0

    if(!jobExistsImportComptable) {
      // This row keeps its settings under filters, with nbHeaders 6 and dataIntegration true,
      // while parameters is an empty array.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -19,
                 'Import comptable (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"materielCompta","routingKey":"materiel.import.compta","parameters":[],"filters":["{\"dataIntegration\":true,\"nbHeaders\":6}"],"dataTypes":[],"alertTypes":[],"import":{}}',
                 'materielCompta'
            )""".executeUpdate()
    }

    val jobExistsTapWater: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -1007"""
        .as(scalar[Int].single) > 0

    if(!jobExistsTapWater) {
      // The filters string fixes codesType, three station types and a one-element codes list.
      // Changing the seeded scope means editing that escaped inner JSON.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
             -1007,
             'Import Orobnat (lancement manuel)',
             'ADMIN',
             '{"jobType":"tapWater","routingKey":"integration.tap.water","import":{},"dataTypes":[],"filters":["{\"codesType\":\"departmentCodes\",\"stationTypes\":[\"CAP\",\"TPP\",\"UDI\"],\"codes\":[\"35\"],\"stationIntegration\":true,\"dataIntegration\":\"dataIntegration\"}"],"parameters":[],"alertTypes":[]}',
             'tapWater'
        )""".executeUpdate()
    }

    val jobExistsExportTmpScheduled: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -20"""
        .as(scalar[Int].single) > 0

    if(!jobExistsExportTmpScheduled) {
      // Ids -20 and -2 share jobType exportTmp in their JSON. They are told apart only by
      // routingKey (export.tmp.scheduledjob versus export.tmp.job) and by the job_type column,
      // which is exportTmpScheduled here. Despite the scheduled wording, this insert sets no
      // planification.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -20,
                 'Exports Temporaires programmés',
                 'ADMIN',
                 '{"jobType":"exportTmp","routingKey":"export.tmp.scheduledjob","emails":["support@vendor.example"]}',
                 'exportTmpScheduled'
                 )""".executeUpdate()
    }

    val jobExistsImportPerimeters: Boolean =
      SQL"""SELECT count(*) FROM jobs WHERE id = -21"""
        .as(scalar[Int].single) > 0

    if(!jobExistsImportPerimeters) {
      // Besides parameters, this JSON has a top-level path key and no emails key. Its inner JSON
      // gives folderId as the string "-1", not as a number.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -21,
                 'Import perimeters (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"perimetersImport","routingKey":"integration.perimeters.import", "path": "DATA/PERITEC", "parameters":["{\"folderId\":\"-1\"}"]}',
                 'perimetersImport'
            )""".executeUpdate()
    }
  }
}
