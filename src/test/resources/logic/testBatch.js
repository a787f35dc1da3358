return {con: data.data.rows, totalsum: data.data.rows.length};
