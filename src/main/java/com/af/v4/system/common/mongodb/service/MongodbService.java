/*
 * Stores, changes, deletes, finds and aggregates documents kept as maps in a named MongoDB
 * collection through a Spring MongoTemplate, converting between org.json values and plain maps on
 * the way in and out. Document ids travel as hex strings: SimpleQuery turns them into ObjectId
 * criteria for lookups, updates and deletes, while save and the find methods turn stored _id
 * values back into strings. Update and remove methods return the counts reported by the driver.
 */
package com.af.v4.system.common.mongodb.service;

import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component
public class MongodbService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MongodbService.class);

    private final MongoTemplate mongoTemplate;

    public MongodbService(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Converts to a map so the map overload does the work; nested JSONObjects and JSONArrays
     * become nested maps and lists.
     */
    public String save(JSONObject value, String collectionName) {
        return save(value.toMap(), collectionName);
    }

    public String save(Map<String, Object> value, String collectionName) {
        Map result = mongoTemplate.save(value, collectionName);
        // The id is read from the map returned by save, and toString gives an ObjectId's hex form,
        // the same form byId and findOne accept.
        return result.get("_id").toString();
    }

    public JSONArray save(JSONArray value, String collectionName) {
        return save(value.toList(), collectionName);
    }

    @SuppressWarnings("unchecked")
    public JSONArray save(List<Object> value, String collectionName) {
        // The result holds one id per input item, in input order.
        JSONArray resultIds = new JSONArray(value.size());
        value.forEach(item -> {
            // JSONArray.toList() yields maps, not JSONObjects
            Map<String, Object> document = item instanceof JSONObject jsonObject
                    ? jsonObject.toMap()
                    : (Map<String, Object>) item;
            // Each item is saved with its own call, so items saved before a failing one stay
            // stored.
            Map result = mongoTemplate.save(document, collectionName);
            resultIds.put(result.get("_id").toString());
        });

        return resultIds;
    }

    public Long update(String id, JSONObject updateContent, String collectionName) {
        Update update = new Update();
        // Each top-level key becomes a $set; a nested value replaces the whole field, so
        // {"a":1,"b":{"c":2}} sets a to 1 and overwrites b with {c:2}.
        updateContent.toMap().forEach(update::set);

        UpdateResult updateResult = mongoTemplate.updateMulti(SimpleQuery.byId(id), update, collectionName);
        // Counts only documents actually changed, so setting fields to their current values
        // returns 0.
        return updateResult.getModifiedCount();
    }

    public Long updateUnset(String id, String fieldName, String collectionName) {
        Update update = new Update().unset(fieldName);

        UpdateResult updateResult = mongoTemplate.updateMulti(SimpleQuery.byId(id), update, collectionName);
        return updateResult.getModifiedCount();
    }

    public Long update(Criteria criteria, JSONObject updateContent, String collectionName) {
        Update update = new Update();
        updateContent.toMap().forEach(update::set);

        UpdateResult updateResult = mongoTemplate.updateMulti(new Query(criteria), update, collectionName);
        return updateResult.getModifiedCount();
    }

    public Long removeOne(String id, String collectionName) {
        // Map.class only types the call; the collection name picks where documents are removed.
        DeleteResult result = mongoTemplate.remove(SimpleQuery.byId(id), Map.class, collectionName);
        return result.getDeletedCount();
    }

    public Long removeByIds(JSONArray ids, String collectionName) {
        // Each id is turned into text and then into an ObjectId, so a string that is not a valid
        // ObjectId hex form makes the ObjectId constructor throw before anything is removed.
        DeleteResult result = mongoTemplate.remove(SimpleQuery.byIds(ids.toList()), Map.class, collectionName);
        return result.getDeletedCount();
    }

    public Long remove(Criteria criteria, String collectionName) {
        DeleteResult result = mongoTemplate.remove(new Query(criteria), Map.class, collectionName);
        return result.getDeletedCount();
    }

    public Map findOne(String id, String collectionName) {
        // Returns null when no document has this id; a string that is not a valid ObjectId hex
        // form throws instead.
        Map result = mongoTemplate.findById(new ObjectId(id), Map.class, collectionName);
        if (result != null) {
            // Turns the id into the same string form that save returns.
            result.put("_id", result.get("_id").toString());
        }
        return result;
    }

    public JSONArray findByIds(JSONArray ids, String collectionName) {
        List<Map> result = mongoTemplate.find(SimpleQuery.byIds(ids.toList()), Map.class, collectionName)
                .stream()
                .peek(item -> item.put("_id", item.get("_id").toString()))
                .toList();

        return new JSONArray(result);
    }

    public List<Map> find(Criteria criteria, String collectionName) {
        return find(new Query(criteria), collectionName);
    }

    public List<Map> find(Query query, String collectionName) {
        return mongoTemplate.find(query, Map.class, collectionName)
                .stream()
                .peek(item -> item.put("_id", item.get("_id").toString()))
                .toList();
    }

    /**
     * Unlike the find methods, this leaves _id values as the aggregation produced them.
     */
    public JSONArray aggregate(Aggregation aggregation, String collectionName) {
        AggregationResults<Map> results = mongoTemplate.aggregate(aggregation, collectionName, Map.class);
        JSONArray jsonArray = new JSONArray();
        for (Map map : results) {
            jsonArray.put(new JSONObject(map));
        }

        return jsonArray;
    }

    public MongoTemplate getMongoTemplate() {
        return mongoTemplate;
    }

    public static class SimpleQuery {
        public static Query byId(String id) {
            return new Query(Criteria.where("_id").is(new ObjectId(id)));
        }

        /**
         * Accepts any element whose toString is an ObjectId hex string, such as the strings save
         * returns.
         */
        public static Query byIds(Collection<?> ids) {
            return new Query(Criteria.where("_id").in(
                    ids.stream()
                            .map(item -> new ObjectId(item.toString()))
                            .toList()
            ));
        }
    }
}
