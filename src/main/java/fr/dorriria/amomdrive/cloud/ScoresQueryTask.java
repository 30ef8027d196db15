/*
 * Loads the user's scores item from DynamoDB on a worker thread and copies it into the manager's
 * shared maps and storage. The query uses the key object built by fetchScores, with a consistent
 * read and a page limit of 1. FID fields are copied only when the item has a yearFid. When no item
 * exists, it saves defaults through the manager and starts a new fetch with the same callback, so
 * the callback fires once the saved item is read back. Any exception ends in callback.onFailure.
 */
package fr.dorriria.amomdrive.cloud;

import android.util.Log;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.models.nosql.ScoresDO;

class ScoresQueryTask implements Runnable
{

    final CloudSyncManager manager;
    /**
     * Carries only the userId, which the query uses as the hash key.
     */
    final ScoresDO key;
    final DynamoDBMapper mapper;
    final CloudSyncManager.TaskCallback callback;


    ScoresQueryTask(CloudSyncManager manager,
                    ScoresDO key,
                    DynamoDBMapper mapper,
                    CloudSyncManager.TaskCallback callback)
    {
        this.manager = manager;
        this.key = key;
        this.mapper = mapper;
        this.callback = callback;
    }


    @Override
    public void run()
    {
        try
        {
            // The consistent read returns the item even right after the retry path has saved the
            // defaults.
            DynamoDBQueryExpression<ScoresDO> queryExpression = new DynamoDBQueryExpression<ScoresDO>()
                    .withHashKeyValues(key)
                    .withConsistentRead(true)
                    .withLimit(1);
            ScoresDO updatedScores=null;

            // Only the first item is taken, and break stops the paginated list from being read
            // further.
            for( ScoresDO result : mapper.query(ScoresDO.class, queryExpression) )
            {
                updatedScores = result;
                break;
            }
            if( updatedScores != null )
            {
                manager.scores.put("lastWeek", updatedScores.getLastWeek());
                manager.scores.put("lastMonth", updatedScores.getLastMonth());
                manager.scores.put("semaineMois", updatedScores.getSemaineMois());
                manager.scores.put("trajetSemaine", updatedScores.getTrajetSemaine());
                manager.scores.put("trajetJour", updatedScores.getTrajetJour());
                manager.scores.put("trajetNuit", updatedScores.getTrajetNuit());
                manager.scores.put("tempsTrajetMois", updatedScores.getTempsTrajetMois());
                manager.scores.put("heureSemaine", updatedScores.getHeureSemaine());
                manager.scores.put("heureSemaineMoyenne", updatedScores.getHeureSemaineMoyenne());
                manager.scores.put("heureSemaineDerniere", updatedScores.getHeureSemaineDerniere());
                manager.scores.put("heureNuit", updatedScores.getHeureNuit());
                manager.scores.put("distanceSemaine", updatedScores.getDistanceSemaine());
                manager.scores.put("distanceSemaineDerniere", updatedScores.getDistanceSemaineDerniere());
                manager.scores.put("distanceSemaineMoyenne", updatedScores.getDistanceSemaineMoyenne());
                manager.scores.put("noteVirage", updatedScores.getNoteVirage());
                manager.scores.put("noteFreinage", updatedScores.getNoteFreinage());
                manager.scores.put("co2Semaine", updatedScores.getCo2Semaine());
                manager.scores.put("co2SemaineMoyenne", updatedScores.getCo2SemaineMoyenne());
                manager.scores.put("scoreSemaine", updatedScores.getScoreSemaine());
                manager.scores.put("scoreSemaineDerniere", updatedScores.getScoreSemaineDerniere());
                manager.scores.put("scoreMoyenne", updatedScores.getScoreMoyenne());
                manager.scores.put("economique", updatedScores.getEconomique());
                manager.scores.put("ecoSemaine", updatedScores.getEcoSemaine());
                manager.scores.put("ecoSemaineDerniere", updatedScores.getEcoSemaineDerniere());
                manager.scores.put("ecoMoyenne", updatedScores.getEcoMoyenne());
                manager.scores.put("co2SemaineDerniere", updatedScores.getCo2SemaineDerniere());
                manager.scores.put("co2Compense", updatedScores.getCo2Compense());
                manager.scores.put("co2Solde", updatedScores.getCo2Solde());
                // Scores are persisted here, but fidScores is persisted only in the branch below.
                manager.storage.setScoreStatic(manager.scores);
                // Without yearFid, the FID entries in the manager keep their previous values.
                if(updatedScores.getYearFid() != null) {
                    Log.e(manager.tag,"SCORE FID");
                    manager.fidScores.put("scoreFID", updatedScores.getScoreFID());
                    manager.fidScores.put("tempsFID", updatedScores.getTempsFID());
                    manager.fidScores.put("distanceFID", updatedScores.getDistanceFID());
                    manager.fidScores.put("progression", updatedScores.getProgession());
                    manager.fidScores.put("weWasActive", updatedScores.getWeWasActive());
                    Log.e("weWasActive", String.valueOf(updatedScores.getWeWasActive()));
                    manager.fidScores.put("scoreWE", updatedScores.getScoreWE());
                    manager.fidScores.put("tempsWE", updatedScores.getTempsWE());
                    manager.fidScores.put("_distanceWE", updatedScores.getDistanceWE());
                    manager.fidScores.put("distanceSemestrePrecedent", updatedScores.getDistanceSemestrePrecedent());
                    manager.fidScores.put("scoreSemestrePrecedent", updatedScores.getScoreSemestrePrecedent());
                    manager.fidScores.put("yearFid",updatedScores.getYearFid());
                    manager.storage.setScoresFID(manager.fidScores);
                }else
                {
                    Log.e(manager.tag,"NO SCORE FID");
                }
                callback.onSuccess();

            }
            else
            {
                Log.e(manager.tag, "Vide");
                // No remote scores yet: save the defaults, then fetch again
                CloudSyncManager.TaskCallback saveCallback = new CloudSyncManager.TaskCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        manager.fetchScores(callback);
                    }


                    @Override
                    public void onFailure(Exception e)
                    {
                        callback.onFailure(e);
                    }
                };
                // createDefaultScores also overwrites the manager's maps. saveScores adds the
                // current uid, and the new fetch reuses the uid stored at that point. Each pass
                // that finds no item saves the defaults again.
                manager.saveScores(saveCallback, manager.createDefaultScores());
            }
        }
        catch (Exception e)
        {
            // Also catches failures thrown by callback.onSuccess, which runs inside the try.
            callback.onFailure(e);
        }
    }
}
