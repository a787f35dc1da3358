return Java.type('filiale.gongyi.LateFeeCalculation').calculate(new (Java.type('org.json.JSONArray'))(JSON.stringify(data.rows)), logic);
