// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.service.custom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.customEntities.CustomEntityTemplate;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;

/** Custom tables on PostgreSQL, through one entity manager. */
public class CustomTableService {

	private EntityManager entityManager;

	/** Connection settings come from META-INF/persistence.xml; system properties of the same names override them. */
	public EntityManager getEntityManager() {
		if (entityManager == null) {
			entityManager = Persistence.createEntityManagerFactory("platform", System.getProperties()).createEntityManager();
		}
		return entityManager;
	}

	/** The rows whose columns equal the filters' values, a null value adding no condition, keyed by column name. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> list(String tableName, PaginationConfiguration paginationConfiguration) {
		StringBuilder sql = new StringBuilder("select * from ").append(tableName);
		Map<String, Object> values = new HashMap<>();
		for (Map.Entry<String, Object> filter : paginationConfiguration.getFilters().entrySet()) {
			if (filter.getValue() != null) {
				sql.append(values.isEmpty() ? " where " : " and ").append(filter.getKey()).append(" = :p").append(values.size());
				values.put("p" + values.size(), filter.getValue());
			}
		}
		Query query = getEntityManager().createNativeQuery(sql.toString());
		values.forEach(query::setParameter);
		return query.unwrap(NativeQuery.class).setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE).getResultList();
	}

	public void updateValue(String tableName, Long id, String field, Object value) {
		getEntityManager().createNativeQuery("update " + tableName + " set " + field + " = :value where id = :id")
				.setParameter("value", value).setParameter("id", id).executeUpdate();
	}

	/** A custom entity template's table is its code in lower case. */
	public CustomEntityTemplate getCET(String code) {
		return new CustomEntityTemplate(code.toLowerCase());
	}
}
