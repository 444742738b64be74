JeeneeAndroid.goBack(true);
