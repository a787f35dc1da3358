return logic.run(data.logicName, JSON.stringify(data));
