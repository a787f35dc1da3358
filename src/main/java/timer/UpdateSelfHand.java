/*
 * Voids pending self-service meter readings from the WeChat official account in t_handplan, but
 * only when the t_singlevalue row named 自助抄表 has a non-null value; the check runs first, then the
 * update.
 */
package timer;

import com.telvalia.sql.SqlServer;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class UpdateSelfHand {
		
	@Autowired
	private SqlServer sqlServer;
	
	@Transactional
	// 自助抄表计划作废
	public void updateSelfHand() throws Exception {
		String selfHand = "select * from t_singlevalue where name ='自助抄表' and value is not null";
		JSONArray handstr = sqlServer.query(selfHand);
		// An empty result means the setting is missing or null, so no rows change.
		if(handstr.length()>0) {
			// The f_hand_state != '作废' condition skips plans already voided.
			String cql ="update t_handplan set f_hand_state ='作废' where  f_meter_source = '微信公众号' and f_meter_state ='待审核' and f_hand_state !='作废'";
			sqlServer.run(cql);
		}
		
	}
}
